/*
 * Walks through finding and pairing a watch in three cases: a scan whose list keeps only the
 * watch, a saved watch paired without a choice, and a bond that times out and restarts discovery.
 * Success is judged from the preferences written and from the frames WatchStandIn records.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;

import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.activity.KreyosActivity;
import com.solmefen.watchware.utils.KreyosPrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	@Test
	public void scanListsTheWatchWithoutItsLeTwinAndChoosingItOpensTheSession() throws Exception {
		HomeActivity home = Host.launch().get();
		WatchStandIn watch = Host.watchInRange("GoWatch1234", "00:11:22:33:44:55", "1.2.0.0");
		// The LE twin differs only by name and by the last address byte; the expected list shows
		// that it and the headset are both left out.
		Host.found("GoWatchLE1234", "00:11:22:33:44:56");
		Host.found("Headset", "00:11:22:33:44:57");
		Host.scanFinished();
		assertArrayEquals(new CharSequence[] { "GoWatch1234" }, Host.deviceList());

		Host.pick("GoWatch1234");
		Host.bond("00:11:22:33:44:55");
		// The device id comes from the watch's answer to request 3, so this wait also proves that
		// frames flow both ways.
		Host.waitFor(() -> "GW-0001".equals(KreyosActivity.getPrefs().getString("device_id", "")));
		assertEquals(Host.service, HomeActivity.getService());
		assertEquals("GoWatch1234", KreyosActivity.getPrefs().getString("bluetooth.device_name", ""));
		assertEquals("1.2.0.0", KreyosActivity.getPrefs().getString(KreyosPrefKeys.FIRMWARE_VERSION, ""));
	}

	@Test
	public void theSavedWatchIsPairedByItselfOnTheNextScan() throws Exception {
		Host.launch().get();
		KreyosActivity.getPrefs().edit().putString("bluetooth.device_name", "GoWatch1234").commit();
		Host.found("GoWatch9999", "00:11:22:33:44:99");
		WatchStandIn watch = Host.watchInRange("GoWatch1234", "00:11:22:33:44:55", "1.2.0.0");
		// Clears earlier dialogs so that the progress dialog asserted below belongs to this scan.
		ShadowAlertDialog.reset();
		// No pick follows: the saved name alone makes the scan choose GoWatch1234 over
		// GoWatch9999, which was found first.
		Host.scanFinished();
		Host.bond("00:11:22:33:44:55");
		Host.waitFor(() -> watch.requests.contains(3));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertEquals(Host.service, HomeActivity.getService());
	}

	@Test
	public void aBondThatNeverCompletesFailsAfterTenPollsAndScansAgain() throws Exception {
		Host.launch().get();
		Host.watchInRange("GoWatch1234", "00:11:22:33:44:55", "1.2.0.0");
		Host.scanFinished();
		Host.pick("GoWatch1234");
		// Nine one-second steps must pass without a toast; the tenth is the one that gives up.
		for (int i = 0; i < 9; i++) {
			Host.later(1000);
		}
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		Host.later(1000);
		assertEquals("Pair failed, search device again!!", ShadowToast.getTextOfLatestToast());
		// The stored name is the empty string rather than missing, since the default x is not
		// returned.
		assertEquals("", KreyosActivity.getPrefs().getString("bluetooth.device_name", "x"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
