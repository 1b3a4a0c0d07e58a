/*
 * Fills a grid of selectable sport options from a string array resource, pairing each label with
 * the icon at the same position in the supplied TypedArray. Four fixed positions are drawn greyed
 * and disabled, and the rest are enabled.
 */
package com.solmefen.watchware.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmefen.watchware.R;
import com.solmefen.watchware.holder.GridItemHolder;

public class SportGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] typeList;
	private TypedArray iconArray;
	private int index;

	public SportGridAdapter(Context c, int index, TypedArray iconArray) {
		this.inflater = LayoutInflater.from(c);
		this.typeList = c.getResources().getStringArray(R.array.sprots_grid_option);
		this.index = index;
		this.iconArray = iconArray;
	}

	@Override
	public int getCount() {
		return this.typeList.length;
	}

	@Override
	public Object getItem(int position) {
		return this.typeList[position];
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, the index given to the constructor.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridItemHolder holder;
		if (convertView == null) {
			holder = new GridItemHolder();
			convertView = this.inflater.inflate(R.layout.sport_grid_item, null);
			holder.text = (TextView) convertView.findViewById(R.id.text);
		} else {
			holder = (GridItemHolder) convertView.getTag();
		}
		// Colors and the enabled flag are set in both branches because a recycled view may come
		// from a row of the other kind.
		if (position == 3 || position == 10 || position == 11 || position == 15) {
			// these options are shown disabled
			holder.enable = false;
			holder.text.setBackgroundColor(Color.parseColor("#FFA9A9A9"));
			holder.text.setTextColor(Color.parseColor("#FFFFFAF0"));
		} else {
			holder.enable = true;
			holder.text.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			holder.text.setTextColor(Color.parseColor("#FF000000"));
		}
		holder.text.setText(this.typeList[position]);
		// A position with no icon resource yields 0, which sets no drawable on the right side.
		holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconArray.getResourceId(position, 0), 0);
		convertView.setTag(holder);
		convertView.setEnabled(holder.enable);
		return convertView;
	}
}
