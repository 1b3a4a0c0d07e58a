/*
 * Supplies the navigation drawer's four rows from two parallel arrays, one of title string
 * resources and one of icon drawables, and reuses row views through a holder kept in each view's
 * tag.
 */
package com.solmefen.watchware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmefen.watchware.R;
import com.solmefen.watchware.holder.DrawerHolder;

public class DrawerAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private int[] menuItems;
	private int[] menuIcons;

	public DrawerAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		// Both arrays share indexes, so adding or reordering a menu entry must change them
		// together; -1 in the icon array means no icon.
		menuItems = new int[] { R.string.menu_activity, R.string.menu_sports_watch, R.string.menu_settings, R.string.menu_exit };
		menuIcons = new int[] { R.drawable.drawer_activity_click, R.drawable.drawer_watchface_click, R.drawable.drawer_setting_click, -1 };
	}

	@Override
	public int getCount() {
		return menuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The title's string resource id serves as the row id, so an entry keeps the same id when
		// the order changes.
		return menuItems[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerHolder holder;
		if (convertView == null) {
			holder = new DrawerHolder();
			convertView = this.inflater.inflate(R.layout.menu_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.drawer_icon);
			holder.title = (TextView) convertView.findViewById(R.id.drawer_title);
		} else {
			holder = (DrawerHolder) convertView.getTag();
		}
		// An entry marked -1 shows no image, also in a recycled view.
		if (menuIcons[position] != -1) {
			holder.icon.setImageResource(menuIcons[position]);
		} else {
			holder.icon.setImageDrawable(null);
		}
		holder.title.setText(menuItems[position]);
		// The tag is set on every bind, so a recycled view always carries its holder.
		convertView.setTag(holder);
		return convertView;
	}
}
