/*
 * Drives the activity screen with six watch rows and checks how they become walk and run periods
 * and step and calorie totals. It then checks that the periods stay listed after the watch's rows
 * are emptied, while the totals follow the new, empty file.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.solmefen.watchware.standin.WatchStandIn;
import com.solmefen.watchware.ui.activity.HomeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	@Test
	public void theActivityFileBecomesPeriodsAndTotalsThatAreKept() throws Exception {
		HomeActivity home = Host.launch().get();
		WatchStandIn watch = Host.pair("GoWatch1234", "00:11:22:33:44:55");
		// hour, minute, mode, steps, distance, calories, cadence, heart rate
		watch.rows.addAll(Arrays.asList(new double[] { 8, 0, 0, 100, 70, 4000, 90, 80 },
				new double[] { 8, 5, 0, 200, 140, 8000, 90, 85 },
				new double[] { 8, 30, 0, 50, 35, 2000, 80, 80 },
				new double[] { 9, 0, 1, 300, 400, 20000, 160, 120 },
				new double[] { 9, 4, 1, 300, 400, 20000, 160, 130 },
				new double[] { 9, 10, 32, 0, 0, 1000, 0, 70 }));
		Host.drawer(home, 0);
		ListView list = (ListView) home.findViewById(R.id.list_status);
		Host.waitFor(() -> list.getAdapter().getCount() == 4);
		// Worked example: 08:00 and 08:05 join into one 5 min walk of 100+200 = 300 steps, 70+140
		// = 210 m and 4000+8000 = 12000 calories, shown as 12. The 25 minutes after 08:05 leave
		// 08:30 as a period of its own at 0 min.
		String rows = "| 08:00\n| Walk\n| 5 min\n| 300\n| 12\n| 210M\n"
				+ "| 08:30\n| Walk\n| 0 min\n| 50\n| 2\n| 35M\n"
				+ "| 09:00\n| Run\n| 4 min\n| 600\n| 40\n| 800M\n";
		assertTrue(Host.screen(home), Host.screen(home).contains(rows));
		assertEquals("950", ((TextView) home.findViewById(R.id.text_totalSteps)).getText().toString());
		// 55 is 12 + 2 + 40 for the three periods plus 1 from the 09:10 row of mode 32, which
		// counts in the totals though it is not among the periods checked.
		assertEquals("55", ((TextView) home.findViewById(R.id.text_totalCalories)).getText().toString());

		watch.rows.clear();
		Host.drawer(home, 2);
		Host.drawer(home, 0);
		assertTrue(Host.screen(home).contains(rows));
		// Calories drop to 0 once the reload reads the emptied file, yet the periods asserted on
		// either side are still listed.
		Host.waitFor(() -> "0".equals(((TextView) home.findViewById(R.id.text_totalCalories)).getText().toString()));
		assertTrue(Host.screen(home).contains(rows));
	}
}
