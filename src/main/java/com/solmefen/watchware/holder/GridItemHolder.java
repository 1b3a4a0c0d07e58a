/*
 * Plain holder for one grid cell's text view and enabled flag.
 */
package com.solmefen.watchware.holder;

import android.widget.TextView;

public class GridItemHolder {
	public TextView text;
	public boolean enable;
}
