package com.solmefen.watchware.objectdata;

import android.util.SparseArray;

/**
 * One record of the watch's activity file, or one period built from them. data holds 1 steps,
 * 2 distance, 3 calories, 4 cadence and 5 heart rate.
 */
public class ActivityDataRow {
	public int hour;
	public int minute;
	public int mode;
	public int totalMin;
	public SparseArray<Double> data = new SparseArray<Double>();
}
