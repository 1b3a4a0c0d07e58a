/*
 * Tests HomeActivity under Robolectric through Host: the first screen and the drawer, the GPS and
 * Bluetooth prompts, Exit and Back. The assertions read the dialogs being shown and the flattened
 * text that Host.screen builds, where each list entry carries a "| " prefix.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.fragment.MyActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startShowsDrawerAndMyActivityAndAsksForNotificationAccess() throws Exception {
		HomeActivity home = Host.launch().get();
		String screen = Host.screen(home);
		// The drawer entries come from Host.screen's walk over the list adapter, in adapter order,
		// each prefixed "| ".
		assertTrue(screen, screen.contains("| Activity\n| Sports watch\n| Settings\n| Exit\n"));
		assertTrue(Host.content(home) instanceof MyActivityFragment);
		assertTrue(prompted("App need Notify Security, Enable it"));

		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// Each tap on the title bar toggles the drawer; slide runs the animation to its end so
		// that isDrawerOpen reports the final state.
		home.findViewById(R.id.titleBar).performClick();
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		home.findViewById(R.id.titleBar).performClick();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
	}

	@Test
	public void promptsForGpsThenBluetoothWhenOff() throws Exception {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before launch, so the launch itself sees it off and must show the GPS
		// prompt.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<HomeActivity> home = Host.launch();
		assertTrue(prompted("This app need GPS,\nPress OK to GPS setting page!"));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The test expects a resume to run the checks again: with GPS back on and Bluetooth off,
		// the Bluetooth prompt must show now.
		home.pause().resume();
		assertTrue(prompted("This app need Bluetooth,\nPress Enable to Enable Bluetooth!"));
	}

	@Test
	public void exitFinishesAndUnbindsTheService() throws Exception {
		ActivityController<HomeActivity> controller = Host.launch();
		Host.pair("GoWatch1234", "00:11:22:33:44:55");
		// Entry 3 is Exit.
		Host.drawer(controller.get(), 3);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Exactly one service connection has been unbound once the activity is destroyed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void backOnMyActivityGoesToTheLauncher() throws Exception {
		HomeActivity home = Host.launch().get();
		home.onBackPressed();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
	}

	/** Runs the drawer's slide to its end, as drawing frames does. */
	private static void slide(DrawerLayout drawer) {
		// 50 turns of 20 ms, one second of looper time, each followed by computeScroll, which
		// advances the drawer's slide as drawing a frame would.
		for (int i = 0; i < 50; i++) {
			Host.later(20);
			drawer.computeScroll();
		}
	}

	private static boolean prompted(String message) {
		// Only alert dialogs still showing count, so a prompt already dismissed with the same text
		// does not match; String.valueOf turns a null message into "null".
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}
}
