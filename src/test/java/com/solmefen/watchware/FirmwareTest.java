package com.solmefen.watchware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;

import com.solmefen.watchware.standin.FirmwareServer;
import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.fragment.SettingFragment;
import com.solmefen.watchware.ui.fragment.SettingPreferenceFragment;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpsServer server;
	private HomeActivity home;
	private WatchStandIn watch;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The server offers firmware of the given version and name; the paired watch has 1.2.0.0. */
	private byte[] serve(String version, String name) throws Exception {
		// The config holds the version on its first line and the file name on its second, inside
		// the w004 folder under the served root.
		File dir = new File(folder.getRoot(), "w004");
		dir.mkdirs();
		Files.write(new File(dir, "w004.cfg").toPath(), (version + "\n" + name).getBytes());
		// Each byte is i * 7 cast to a byte: 0, 7, 14, and so on, with 37 * 7 = 259 wrapping to 3,
		// so a mismatch anywhere shows in the array comparison.
		byte[] firmware = new byte[25000];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) (i * 7);
		}
		Files.write(new File(dir, name).toPath(), firmware);
		server = FirmwareServer.start(folder.getRoot(), 443);
		return firmware;
	}

	private void checkFromSettings() throws Exception {
		home = Host.launch().get();
		watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		// Entry 2 is Settings in the drawer's order: Activity, Sports watch, Settings, Exit.
		Host.drawer(home, 2);
		Preference update = ((SettingPreferenceFragment) Host.content(home)).findPreference("setting_update_watch_firmware");
		// Calls the preference's click listener directly instead of tapping the view.
		update.getOnPreferenceClickListener().onPreferenceClick(update);
	}

	private static void toasted(String text) {
		// Only the latest toast counts, so each expected toast must still be the latest when a
		// poll sees it.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewerFirmwareIsDownloadedAndStreamedToTheWatch() throws Exception {
		byte[] firmware = serve("1.2.1.0", "w004_new.bin");
		checkFromSettings();
		toasted("Downloading the watch firmware");
		toasted("Firmware saved and sent to the watch");
		Host.waitFor(() -> watch.streams.containsKey("firmware"));
		assertArrayEquals(firmware, watch.streams.get("firmware"));
	}

	@Test
	public void aFirmwareNewerOnlyInALaterPartIsNotNewer() throws Exception {
		serve("1.1.9.0", "w004_new.bin");
		checkFromSettings();
		toasted("The watch has the newest firmware");
		assertTrue(watch.streams.isEmpty());
	}

	@Test
	public void aServerThatIsDownOrLacksTheCfgFailsTheCheck() throws Exception {
		// No serve call, so nothing is listening and the first check fails; then the server starts
		// on an empty root without w004.cfg, and the second check must fail the same way.
		checkFromSettings();
		toasted("Firmware check failed, try later");
		// Clears the first failure toast so the second wait can see only a new one.
		ShadowToast.reset();
		server = FirmwareServer.start(folder.getRoot(), 443);
		Preference update = ((SettingPreferenceFragment) Host.content(home)).findPreference("setting_update_watch_firmware");
		update.getOnPreferenceClickListener().onPreferenceClick(update);
		toasted("Firmware check failed, try later");
	}

	@Test
	public void settingFragmentsButtonRunsTheSameUpdate() throws Exception {
		byte[] firmware = serve("2.0.0.0", "w004_new.bin");
		home = Host.launch().get();
		watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		// Puts SettingFragment into the content frame directly; its btnUpdate button must reach
		// the same update as the preference.
		home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingFragment()).commit();
		Host.idle();
		home.findViewById(R.id.btnUpdate).performClick();
		Host.waitFor(() -> watch.streams.containsKey("firmware"));
		assertArrayEquals(firmware, watch.streams.get("firmware"));
	}

	@Test
	public void aFirmwareNameOutsideItsFolderIsRefused() throws Exception {
		// A file name that climbs out of w004 must be refused, and the assert checks that nothing
		// was written next to the app's install directory.
		serve("2.0.0.0", "../w004_new.bin");
		checkFromSettings();
		toasted("Firmware update failed, try later");
		assertFalse(new File(home.getDir("install", Context.MODE_PRIVATE).getParentFile(), "w004_new.bin").exists());

		home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingFragment()).commit();
		Host.idle();
		home.findViewById(R.id.btnUpdate).performClick();
		// There is no event to wait for, so the loop gives the update 50 turns of 20 ms, in both
		// looper time and real time, before checking that nothing was streamed.
		for (int i = 0; i < 50; i++) {
			Host.later(20);
			Thread.sleep(20);
		}
		assertTrue(watch.streams.isEmpty());
	}
}
