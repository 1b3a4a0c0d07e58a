/*
 * Plain holder for one drawer row's icon and title views.
 */
package com.solmefen.watchware.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class DrawerHolder {
	public ImageView icon;
	public TextView title;
}
