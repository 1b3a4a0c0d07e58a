package com.solmefen.watchware;

import com.solmefen.watchware.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: mvn test -Dtest=StartApp launches the launcher activity, pairs it with the watch
 * stand-in and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		HomeActivity home = Host.launch().get();
		Host.pair("GoWatch1234", "00:11:22:33:44:55");
		System.out.println("=== " + home.getClass().getSimpleName() + " ===\n" + Host.screen(home));
	}
}
