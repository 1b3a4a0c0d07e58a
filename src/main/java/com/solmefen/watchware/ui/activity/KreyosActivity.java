/*
 * Base activity that keeps one shared preferences instance for the app, checks network state,
 * shows a network error dialog, and builds the watch configuration from stored settings. initPrefs
 * must run before getPrefs, getTimeZoneName, getTimeZoneOffset or writeWatchUIConfig, because they
 * read the static mPrefs, which stays null until then. writeWatchUIConfig gathers world clocks,
 * goals, body data, gesture mapping, units and language into local values and passes them in one
 * call to Protocol.syncWatchConfig over the BluetoothAgent instance.
 */
package com.solmefen.watchware.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.solmefen.watchware.R;
import com.solmefen.watchware.WatchwareApplication;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;

import java.util.Locale;
import java.util.TimeZone;

public class KreyosActivity extends FragmentActivity {
	/**
	 * Static, so every subclass instance and every caller of getPrefs share the same preferences
	 * object.
	 */
	private static SharedPreferences mPrefs = null;
	public static final String PREFS_NAME = "LoginPrefs";
	
	public static void initPrefs(Activity activity)
	{
			// Only the first call assigns, so later activities reuse the instance built from the
			// first activity.
			if(mPrefs==null)
				mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
	}
	
	public static SharedPreferences getPrefs()
	{
		return mPrefs;
	}
	public static void clearPrefs()
	{
	}

	public static boolean isInternetConnected(final Context aContext) {

	    /**
	    * Fetch an instance of ConnectivityManager, which answers queries about
	    * the state of network connectivity, and send queries to it.
	    */
	    ConnectivityManager connectivityManager = (ConnectivityManager) aContext
		    .getSystemService(Context.CONNECTIVITY_SERVICE);

	    /**
	    * Fetch the currently active network, if any.
	    */
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

	    /*
	    * Returns true if there is an active network.
	    * 
	    * Requires ACCESS_NETWORK_STATE permission.
	    */
	    return activeNetwork != null;
	}
	
	public void showNetworkError()
	{
		new AlertDialog.Builder(this)
		.setTitle("Network Error")
		.setMessage("Please check your Internet Connection and try again.")
		.setPositiveButton("Ok", null)
		.setIcon(R.drawable.errorr).show();   
	}
	
	/**
	 * Finds the stored time zone ID in the world clock ID array and returns the name at the same
	 * index of the name array, so both arrays must line up entry by entry. With no match, the last
	 * "/" segment of the stored value is returned: "Asia/Tokyo" gives "Tokyo", and "Shanghai"
	 * comes back unchanged.
	 */
	public String getTimeZoneName(String key, String defaultValue)
	{
		String[] tempTimeZoneArray = mPrefs.getString(key, defaultValue).split("/");
		String timezoneKey = mPrefs.getString(key, defaultValue);
		String[] timeZoneKeyArray = getResources().getStringArray(R.array.setting_world_clock_city_timezone_range);
		String[] timeZoneNameArray = getResources().getStringArray(R.array.setting_world_clock_city_name_range);
		int position=-1;
		for(int i=0;i<timeZoneKeyArray.length;i++)
		{
			if(timeZoneKeyArray[i].equals(timezoneKey))
			{
				position = i;
				break;
			}
		}
		String item;
		if(position!=-1)
		{
			System.out.println(timeZoneNameArray[position]);
			item=timeZoneNameArray[position];
		}
		else
		{
			item=tempTimeZoneArray[tempTimeZoneArray.length-1];
		}
		return item;
	}
	/**
	 * Returns the zone's current offset in whole hours, including any daylight saving now in
	 * effect. The integer divisions truncate toward zero, so +5:30 gives 5 and -3:30 gives -3. An
	 * ID that TimeZone does not know yields GMT, so 0.
	 */
	private int getTimeZoneOffset(String key, String defaultValue)
	{
		String timeZoneKey = mPrefs.getString(key, defaultValue);
		TimeZone timezone = TimeZone.getTimeZone(timeZoneKey);
		
		System.out.println(timezone.getOffset(System.currentTimeMillis())/1000/60/60);
		return timezone.getOffset(System.currentTimeMillis())/1000/60/60;
	}

	public void writeWatchUIConfig()
	{
		// Each name pairs with the offset at the same index below, read from the same preference
		// key.
		String[] worldClockTable = new String[]
		{
				getTimeZoneName("setting_world_clock_1", "Shanghai"),
				getTimeZoneName("setting_world_clock_2", "Tokyo"),
				getTimeZoneName("setting_world_clock_3", "Bangkok"),
				getTimeZoneName("setting_world_clock_4", "Sydney"),
				getTimeZoneName("setting_world_clock_5", "London"),
				getTimeZoneName("setting_world_clock_6", "New York")
		};
		int[] worldClockOffsets = new int[]
		{
				getTimeZoneOffset("setting_world_clock_1", "Asia/Shanghai"),
				getTimeZoneOffset("setting_world_clock_2", "Asia/Tokyo"),
				getTimeZoneOffset("setting_world_clock_3", "Asia/Bangkok"),
				getTimeZoneOffset("setting_world_clock_4", "Australia/Sydney"),
				getTimeZoneOffset("setting_world_clock_5", "Europe/London"),
				getTimeZoneOffset("setting_world_clock_6", "America/New_York")
		};
		boolean isDigit = false;/*! Home Secreen Clock type, true: Digit, false: Analog*/

		int analog = 4 ; /*! Analog style type*/
		int digit = 2 ;	/*! Digit style type*/
		
		int sports_grid = 1;/*! Sports Activity Grid Size*/
		// Only the first grid entry is set to 0 before sending; the rest go as the application
		// holds them.
		int[] sports_grids = ((WatchwareApplication)this.getApplicationContext()).getSportsGridData();/*!Data of Sports Activity grids*/
		sports_grids[0] = 0;
		int [] goals = {
			getPrefs().getInt("sports_goals.steps", 2000),
			getPrefs().getInt("sports_goals.distance", 2000),
			getPrefs().getInt("sports_goals.calories", 500),
		};
		
		
		String heightStr = getPrefs().getString("setting_profile_height", "170");
		// Stored values may carry a unit suffix, so "170cm" becomes "170". Anything else that is
		// not numeric makes Integer.parseInt throw NumberFormatException, and no config is sent.
		heightStr = heightStr.replace("cm", "");
		String weightStr = getPrefs().getString("setting_profile_weight", "60");
		weightStr = weightStr.replace("kg", "");
		System.out.println("weight:"+weightStr+" height:"+heightStr);
		int weight = Integer.parseInt(weightStr); /*! kg*/ 
		int height = Integer.parseInt(heightStr); /*! cm*/
		
		boolean enableGesture = getPrefs().getBoolean("gesture.enable", true);
		boolean isLeftHandGesture = getPrefs().getBoolean("gesture.watch_hand", true);
		int[] actionsTable = new int[]
		{
				getPrefs().getInt("gesture.swipe_left", 0),
				getPrefs().getInt("gesture.swipe_right", 1),
				getPrefs().getInt("gesture.twist_left", 2),
				getPrefs().getInt("gesture.twist_right", 3)
		};
		// The stored flag means metric, so it is inverted; with nothing stored, imperial is sent
		// as true.
		boolean imperial = !getPrefs().getBoolean("user_profile.is_metric", false); /*! Unit of measure, true: imperial, false: metric*/

		// Language code for the watch: 1 for zh_CN, 2 for zh_TW, 0 otherwise. The whole locale
		// string is matched, so plain "zh" gives 0.
		int currentLanguage = 0;
		if(Locale.getDefault().toString().equals("zh_CN"))
		{
			currentLanguage =  1;
		}
		if(Locale.getDefault().toString().equals("zh_TW"))
		{
			currentLanguage =  2;
		}
		
		Protocol p = new Protocol(BluetoothAgent.getInstance(this, null), KreyosActivity.this);
		p.syncWatchConfig(worldClockTable,
			worldClockOffsets,
			isDigit,
			analog,
			digit,
			sports_grid,
			sports_grids,
			goals,
			weight,
			height,
			enableGesture,
			isLeftHandGesture,
			actionsTable,
			imperial,
			currentLanguage
		);
	}

}
