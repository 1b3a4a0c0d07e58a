package com.solmefen.watchware.objectdata;

import java.util.ArrayList;

/**
 * The watch's activity file: its records in the order they were recorded.
 */
public class ActivityDataDoc {
	public ArrayList<ActivityDataRow> data = new ArrayList<ActivityDataRow>();
}
