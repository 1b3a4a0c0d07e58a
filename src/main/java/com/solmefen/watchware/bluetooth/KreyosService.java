/*
 * Holds the app's link to the paired watch, follows GPS fixes and, once started, sends the weather
 * of the last fix to the watch every 30 minutes. A client binds, reaches the service through
 * KreyosServiceBinder, then calls initBluetooth to open the BluetoothAgent session,
 * startLocationUpdater to start GPS updates and initServiceTasks to start the weather loop. The
 * location listener and the weather task share lastLocation: until a first fix arrives, the task
 * only reschedules itself. Each weather run is a two-step chain through weatherHandler: a place
 * lookup yields a woeid, then a forecast query yields the condition, which Protocol frames and
 * writes to the watch.
 */
package com.solmefen.watchware.bluetooth;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solmefen.watchware.utils.NotifyService;
import com.solmefen.watchware.utils.YahooWeatherUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session with the paired watch, follows the GPS and sends the weather of the current
 * place to the watch now and then.
 */
public class KreyosService extends Service {
	private static final String TAG = KreyosService.class.getSimpleName();
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, the delay between weather runs.
	 */
	private static final long WEATHER_INTERVAL = 30 * 60 * 1000;

	/**
	 * True while the service exists.
	 */
	public static boolean startService = false;

	private final IBinder binder = new KreyosServiceBinder();
	/**
	 * Built with the service, so it posts to the looper of the thread that created it; weatherTask
	 * reschedules itself here and onDestroy clears it.
	 */
	private final Handler handler = new Handler();
	private OnGPSReadyListener onGPSReadyListener;
	/**
	 * Null until the first GPS fix; that null both marks the first fix for the ready listener and
	 * keeps the weather lookup from running.
	 */
	private Location lastLocation = null;

	public interface OnGPSReadyListener {
		void onGPSReady();
	}

	/**
	 * onBind returns this binder; a client in the same process casts the IBinder to it to get the
	 * service object itself.
	 */
	public class KreyosServiceBinder extends Binder {
		public KreyosService getService() {
			return KreyosService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A static flag, so it tells only whether some instance is between onCreate and onDestroy.
		startService = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startService = false;
		// Removing every callback stops the self-rescheduling weather task, which would otherwise
		// keep posting after the service is gone; the location listener is removed on the next
		// line for the same reason.
		handler.removeCallbacksAndMessages(null);
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Keeps the watch that was paired and makes sure the session to it is open.
	 */
	public void initBluetooth(Context context, String deviceName, String macAddress) {
		Log.d(TAG, "watch " + deviceName + " at " + macAddress);
		// A null handler keeps whatever handler is already bound to the agent; deviceName and
		// macAddress are only logged, since initialize finds the watch by the name saved in
		// preferences.
		BluetoothAgent agent = BluetoothAgent.getInstance(context, null);
		// An open session is left alone, so repeated calls do not close and reopen it.
		if (!agent.isConnected()) {
			agent.initialize();
			agent.restartSession();
		}
	}

	public void initServiceTasks() {
		// The task reposts itself, so without this removal a second call would start a second loop
		// and run the weather twice per interval.
		handler.removeCallbacks(weatherTask);
		handler.post(weatherTask);
	}

	public void setOnGPSReadyListener(OnGPSReadyListener listener) {
		onGPSReadyListener = listener;
	}

	public void startLocationUpdater() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Removing first keeps one registration across repeated calls; updates come from GPS at
		// most every 1000 ms with no minimum distance.
		locationManager.removeUpdates(locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
	}

	/**
	 * Has the system bind NotifyService afresh, so that it forwards by the new settings.
	 */
	public void resetNotify() {
		ComponentName component = new ComponentName(this, NotifyService.class);
		PackageManager pm = getPackageManager();
		// Toggling the component's state off and on makes the system drop and rebind it;
		// DONT_KILL_APP keeps the app's process alive through both changes.
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Only the first fix after the service starts calls the listener; later fixes just
			// replace lastLocation, so a listener set after the first fix is never called.
			boolean firstFix = lastLocation == null;
			lastLocation = location;
			if (firstFix && onGPSReadyListener != null) {
				onGPSReadyListener.onGPSReady();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable weatherTask = new Runnable() {
		@Override
		public void run() {
			// Without a fix the task still reschedules, so the first weather lookup comes at most
			// one interval after the first fix.
			if (lastLocation != null) {
				// Latitude and longitude joined by a comma, for example 1.5 and 103.8 give
				// "1.5,103.8"; the answer arrives at weatherHandler.
				String place = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
				YahooWeatherUtil.getInstance().getWoeid(KreyosService.this,
						"select woeid from geo.placefinder where text=\"" + place + "\" and gflags=\"R\"", weatherHandler);
			}
			handler.postDelayed(this, WEATHER_INTERVAL);
		}
	};

	/**
	 * Takes YahooWeatherUtil's messages: 0 the woeid, 1 the weather, 2 no woeid for the place.
	 */
	private final Handler weatherHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Case 0 puts the woeid into the forecast query and passes this same handler, so the
			// forecast answer comes back here as case 1.
			switch (msg.what) {
			case 0:
				YahooWeatherUtil.getInstance().getWeather(KreyosService.this,
						"select item.condition from weather.forecast where woeid=" + msg.obj + " and u=\"c\"", this);
				break;
			case 1:
				try {
					// The condition sits at query.results.channel.item.condition; a missing level
					// throws JSONException and no weather is sent.
					JSONObject condition = new JSONObject((String) msg.obj).getJSONObject("query").getJSONObject("results")
							.getJSONObject("channel").getJSONObject("item").getJSONObject("condition");
					// A new Protocol each time, so its payload buffer starts empty; the frame goes
					// through the shared agent and is dropped when no session is open.
					new Protocol(BluetoothAgent.getInstance(KreyosService.this, null), KreyosService.this)
							.syncWeather(condition.getInt("temp"), condition.getString("text"));
				} catch (JSONException e) {
					Log.e(TAG, "weather not read", e);
				}
				break;
			default:
				Log.d(TAG, "no woeid for " + lastLocation);
				break;
			}
		}
	};
}
