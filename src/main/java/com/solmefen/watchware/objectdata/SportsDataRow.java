package com.solmefen.watchware.objectdata;

import android.util.SparseArray;

/**
 * One live workout row; data is keyed by the sports grid option values (1-based).
 */
public class SportsDataRow {
	public int seconds_elapse;
	public SparseArray<Double> data = new SparseArray<Double>();
}
