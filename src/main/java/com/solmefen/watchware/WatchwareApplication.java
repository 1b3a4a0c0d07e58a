/*
 * Keeps state shared by the app's screens. The sports grid selection is persisted as
 * comma-separated text in private SharedPreferences and loaded in onCreate. The last activity rows
 * and the step and calorie totals are held only in memory and are lost when the process ends.
 */
package com.solmefen.watchware;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.solmefen.watchware.objectdata.ActivityDataRow;

import java.util.ArrayList;

public class WatchwareApplication extends Application {
	private SharedPreferences pref;
	// sports grid option
	private final String KEY_SPORTS_GRID_DATA = "KEY_SPORTS_GRID_DATA";

	private ArrayList<ActivityDataRow> aggregatedData = new ArrayList<ActivityDataRow>();

	private double totalStepsD = 0;
	private double totalCaloriesD = 0;
	private int[] sports_grids_data = { 0, 1, 2, 3, 4 };

	@Override
	public void onCreate() {
		super.onCreate();
		pref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		// Stored values overwrite the array from index 0, and slots past the stored count keep
		// their initial values, so the default "0,1,2,3" leaves the fifth slot at 4.
		String[] sports_grids_data_string = pref.getString(KEY_SPORTS_GRID_DATA, "0,1,2,3").split(",");

		for (int i = 0; i < sports_grids_data_string.length; i++) {
			sports_grids_data[i] = Integer.parseInt(sports_grids_data_string[i]);
		}
	}

	public void setSportsGridData(int[] data) {
		this.sports_grids_data = data;
		String result = "";
		for (int i = 0; i < this.sports_grids_data.length; i++) {
			result += this.sports_grids_data[i];
			if (i != this.sports_grids_data.length) {
				result += ",";
			}
		}
		// commit writes synchronously on the calling thread; the caller's array reference itself
		// is kept, not copied.
		pref.edit().putString(KEY_SPORTS_GRID_DATA, result).commit();
	}

	public int[] getSportsGridData() {
		return this.sports_grids_data;
	}

	public ArrayList<ActivityDataRow> getLastData() {
		return aggregatedData;
	}

	public void saveLastData(ArrayList<ActivityDataRow> data) {
		this.aggregatedData = data;
	}

	public void saveLastTotalData(double totalStepsD, double totalCaloriesD) {
		this.totalStepsD = totalStepsD;
		this.totalCaloriesD = totalCaloriesD;
	}

	public double getLastTotalSteps() {
		return this.totalStepsD;
	}

	public double getLastTotalCalories() {
		return this.totalCaloriesD;
	}
}
