/*
 * Runs the weather path against a local HTTPS weather server on port 443. A location for the phone
 * leads to a woeid lookup and then a condition lookup, and the watch receives the temperature and
 * condition text. The lookups are also checked one by one through a Handler.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.NetworkDispatcher;
import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.standin.WeatherServer;
import com.solmefen.watchware.utils.YahooWeatherUtil;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private HttpsServer server;

	@Before
	public void startServer() throws Exception {
		// A new server is started for each test and stopped after it with no delay.
		server = WeatherServer.start(443);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void fix(double latitude, double longitude) {
		Host.fix(latitude, longitude);
		Host.later(30 * 60 * 1000);
	}

	@Test
	public void theWatchGetsTheWeatherOfTheCurrentPlaceAndNoneOfAnUnknownOne() throws Exception {
		Host.launch();
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		// 0.5, -30.2 is more than 0.5 degrees from every place the server knows, so no result
		// comes back, and two seconds of 20 ms steps must leave the watch without weather.
		fix(0.5, -30.2);
		for (int i = 0; i < 100; i++) {
			Host.later(20);
		}
		assertTrue(watch.weather.isEmpty());
		// 25.04, 121.53 is within 0.5 of Taipei, whose row gives 24 and Cloudy.
		fix(25.04, 121.53);
		Host.waitFor(() -> !watch.weather.isEmpty());
		assertEquals("24 Cloudy", watch.weather.get(0));
	}

	@Test
	public void lookUpsAnswerWoeidWeatherOrNotFound() throws Exception {
		List<String> answers = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each answer is logged as what:obj, so the kind of answer and its payload are
				// checked together.
				answers.add(msg.what + ":" + msg.obj);
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		YahooWeatherUtil.getInstance().getWoeid(context, "select woeid from geo.placefinder where text=\"51.5,-0.1\"", handler);
		Host.waitFor(() -> answers.size() == 1);
		assertEquals("0:44418", answers.get(0));
		// The count is taken after the first lookup has run, so the check below shows that the
		// next two lookups add no dispatcher threads.
		long dispatchers = dispatchers();
		YahooWeatherUtil.getInstance().getWeather(context, "select item.condition from weather.forecast where woeid=44418", handler);
		Host.waitFor(() -> answers.size() == 2);
		assertTrue(answers.get(1), answers.get(1).startsWith("1:") && answers.get(1).contains("\"text\":\"Light Rain\""));
		YahooWeatherUtil.getInstance().getWoeid(context, "select woeid from geo.placefinder where text=\"0,0\"", handler);
		Host.waitFor(() -> answers.size() == 3);
		// An unknown place answers with what 2 and no object.
		assertEquals("2:null", answers.get(2));
		assertEquals(dispatchers, dispatchers());
	}

	/** The live threads of the request queues. */
	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
	}
}
