/*
 * Checks the settings screen and the notification relay against a paired watch. Each changed
 * preference must yield a new config frame whose decoded fields carry the change. Posted
 * notifications of listed apps must reach the watch as app name and text, each app gated by its
 * own switch.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.notification.StatusBarNotification;

import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.activity.KreyosActivity;
import com.solmefen.watchware.ui.fragment.MyActivityFragment;
import com.solmefen.watchware.ui.fragment.SettingPreferenceFragment;
import com.solmefen.watchware.utils.NotifyService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Blocks until the watch has logged more than count configs, then returns the newest; pass the
	 * size read before the change so that an older frame is not taken.
	 */
	private static String lastConfigAfter(WatchStandIn watch, int count) {
		Host.waitFor(() -> watch.configs.size() > count);
		return watch.configs.get(watch.configs.size() - 1);
	}

	/**
	 * Does what a user's pick does: the listener may veto, and only an accepted value is stored,
	 * so a rejecting listener leaves the old value in place.
	 */
	private static void choose(ListPreference preference, String value) {
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	@Test
	public void theScreenShowsTheSettingsAndEachChangeReachesTheWatch() throws Exception {
		HomeActivity home = Host.launch().get();
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		Host.drawer(home, 2);
		SettingPreferenceFragment settings = (SettingPreferenceFragment) Host.content(home);
		String screen = Host.screen(home);
		// Each entry is a title and summary pair from the screen dump, with the values expected
		// before any change is made.
		for (String shown : new String[] { "| Height\n| 170cm\n", "| World clock 6\n| New York\n", "| WeChat\n",
				"| App version\n| 1.0\n", "| Watch version\n| 1.2.0.0\n", "| Update watch firmware\n" }) {
			assertTrue(screen, screen.contains(shown));
		}

		int configs = watch.configs.size();
		ListPreference clock = (ListPreference) settings.findPreference("setting_world_clock_1");
		choose(clock, "Europe/Paris");
		assertEquals("Paris", clock.getSummary());
		String config = lastConfigAfter(watch, configs);
		List<Integer> offsets = new ArrayList<Integer>();
		for (String zone : new String[] { "Europe/Paris", "Asia/Tokyo", "Asia/Bangkok", "Australia/Sydney", "Europe/London", "America/New_York" }) {
			// Offsets are taken now and cut to whole hours by int division, so they follow
			// daylight saving; Paris at UTC+2 gives 7200000 / 3600000 = 2.
			offsets.add(TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 3600000);
		}
		assertTrue(config, config.contains("clocks=[Paris, Tokyo, Bangkok, Sydney, London, New York] offsets=" + offsets));

		int profileConfigs = watch.configs.size();
		choose((ListPreference) settings.findPreference("setting_profile_height"), "180cm");
		choose((ListPreference) settings.findPreference("setting_profile_weight"), "80kg");
		// Height and weight each send their own config, hence at least two new frames; only the
		// last one holds both values.
		Host.waitFor(() -> watch.configs.size() >= profileConfigs + 2);
		assertTrue(watch.configs.get(watch.configs.size() - 1).contains("weight=80 height=180"));

		int beforeBack = watch.configs.size();
		// Leaving the settings by back sends one more config and returns to the activity screen.
		home.onBackPressed();
		Host.idle();
		lastConfigAfter(watch, beforeBack);
		assertTrue(Host.content(home) instanceof MyActivityFragment);
	}

	@Test
	public void notificationsOfListedAppsReachTheWatchEachBehindItsSwitch() throws Exception {
		HomeActivity home = Host.launch().get();
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		NotifyService notify = Robolectric.buildService(NotifyService.class).create().get();
		notify.onNotificationPosted(posted("com.tencent.mm", "Lunch at noon?"));
		notify.onNotificationPosted(posted("com.example.chat", "Hello"));
		Host.waitFor(() -> watch.notifications.size() == 1);
		assertEquals("MW|WeChat|Lunch at noon?", watch.notifications.get(0));

		Host.drawer(home, 2);
		PackageManager pm = home.getPackageManager();
		ComponentName listener = new ComponentName(home, NotifyService.class);
		// The listener is disabled first, so the assertion below shows that switching a source off
		// enables it again.
		pm.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		((CheckBoxPreference) ((SettingPreferenceFragment) Host.content(home)).findPreference("setting_notification_line")).setChecked(false);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
		// LINE is now off and Facebook still on, so only the second of these two reaches the
		// watch, as entry 1.
		notify.onNotificationPosted(posted("jp.naver.line.android", "Hi"));
		notify.onNotificationPosted(posted("com.facebook.katana", "A new post"));
		Host.waitFor(() -> watch.notifications.size() == 2);
		assertEquals("MW|Facebook|A new post", watch.notifications.get(1));

		// With no ticker, the title and text are sent joined by a newline; with no title either,
		// the text alone is sent.
		notify.onNotificationPosted(posted("com.tencent.mobileqq", null, "Ann", "See you"));
		// The system binds the listener in a process where HomeActivity has not run.
		Host.clear(KreyosActivity.class, "mPrefs");
		notify.onNotificationPosted(posted("com.sina.weibo", null, null, "New follower"));
		Host.waitFor(() -> watch.notifications.size() == 4);
		assertEquals("MW|QQ|Ann\nSee you", watch.notifications.get(2));
		assertEquals("MW|Weibo|New follower", watch.notifications.get(3));
	}

	private static StatusBarNotification posted(String pkg, String ticker) {
		return posted(pkg, ticker, null, null);
	}

	private static StatusBarNotification posted(String pkg, String ticker, String title, String text) {
		Notification notification = new Notification();
		notification.tickerText = ticker;
		notification.extras.putString("android.title", title);
		notification.extras.putCharSequence("android.text", text);
		// The extras keys are the values of Notification.EXTRA_TITLE and EXTRA_TEXT; the package
		// serves as both package and op package, with id 1 and no tag.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0L);
	}
}
