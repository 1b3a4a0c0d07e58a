/*
 * Exercises the sports screen from both ends: workout frames from the watch open and drive it, and
 * the grid chosen on the phone is saved, sent to the watch in a config and reloaded at start.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.fragment.SportsWatchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void aWorkoutOnTheWatchOpensTheScreenAndItsRowsDriveIt() throws Exception {
		ActivityController<HomeActivity> controller = Host.launch();
		HomeActivity home = controller.get();
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		Host.drawer(home, 2);
		// The start reaches a settings screen that is gone but still bound: nothing opens.
		home.getSupportFragmentManager().beginTransaction().remove(Host.content(home)).commit();
		Host.idle();
		watch.startWorkout();
		// When nothing should open there is no state to wait on, so a fixed sleep gives the frame
		// time to arrive before idling.
		Thread.sleep(300);
		Host.idle();
		assertNull(Host.content(home));

		Host.drawer(home, 2);
		watch.startWorkout();
		Host.waitFor(() -> Host.content(home) instanceof SportsWatchFragment);
		Dialog searching = ShadowDialog.getLatestDialog();
		assertEquals("Searching GPS", shadowOf(searching).getTitle());
		assertTrue(searching.isShowing());

		// A location arriving is what closes the Searching GPS dialog.
		Host.fix(25.03, 121.56);
		assertFalse(searching.isShowing());

		// The values map to grid options 1 to 3 and are shown as doubles, hence 131 appears as
		// 131.0.
		watch.sendSportsData(0, 12.5, 9.8, 131);
		Host.waitFor(() -> text(home, R.id.textData3).equals("131.0"));
		assertEquals("12.5", text(home, R.id.textData1));
		assertEquals("9.8", text(home, R.id.textData2));
		assertEquals(Color.RED, ((TextView) home.findViewById(R.id.text_start)).getCurrentTextColor());
		// Request 6 asks the watch for its grid; the time must then tick on from the row's 0
		// seconds to between 1 and 9.
		Host.waitFor(() -> watch.requests.contains(6));
		assertTrue(text(home, R.id.textWorkoutTime).matches("00:00:0[1-9]"));

		// After a full pause and resume, the next row's 100 seconds sets the clock to 00:01:40,
		// and it must keep running from there.
		controller.pause().stop().restart().resume();
		watch.sendSportsData(100, 12.5, 9.8, 131);
		Host.waitFor(() -> text(home, R.id.textWorkoutTime).matches("00:01:4[1-9]"));

		watch.stopWorkout();
		// Stopping turns the start label from red back to white.
		Host.waitFor(() -> ((TextView) home.findViewById(R.id.text_start)).getCurrentTextColor() == Color.WHITE);
	}

	@Test
	public void theCustomizedGridIsSavedSyncedAndKeptAcrossStarts() throws Exception {
		HomeActivity home = Host.launch().get();
		// The screen is opened before pairing too, to show that it comes up with no watch.
		Host.drawer(home, 1);
		assertTrue(Host.content(home) instanceof SportsWatchFragment);
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		Host.drawer(home, 1);
		assertEquals("Time", text(home, R.id.textWorkoutType1));
		home.findViewById(R.id.tab_customize).performClick();
		Host.idle();
		assertEquals("Speed", text(home, R.id.textCustomType2));

		home.findViewById(R.id.textSwap1).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
		// Sixteen options are offered; position 3 is refused with a toast, and position 4 fills
		// slot 1 with Calories.
		assertEquals(16, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, grid.getItemIdAtPosition(3));
		assertEquals("This option is not available", ShadowToast.getTextOfLatestToast());
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, grid.getItemIdAtPosition(4));
		assertEquals("Calories", text(home, R.id.textCustomType1));

		int configs = watch.configs.size();
		home.findViewById(R.id.text_save).performClick();
		Host.idle();
		assertEquals("Sports grid saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Calories", text(home, R.id.textWorkoutType1));
		Host.waitFor(() -> watch.configs.size() > configs);
		// The saved grid holds Calories as 5 at index 1, with 0, 2, 3 and 4 around it.
		assertTrue(watch.configs.get(configs).contains("grid=[0, 5, 2, 3, 4]"));

		WatchwareApplication app = (WatchwareApplication) RuntimeEnvironment.getApplication();
		// Index 1 is spoiled in memory so that only a reload from saved storage can bring back the
		// 5.
		app.getSportsGridData()[1] = 1;
		app.onCreate();
		assertEquals(5, app.getSportsGridData()[1]);
	}
}
