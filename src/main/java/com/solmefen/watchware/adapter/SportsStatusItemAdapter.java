/*
 * Lists activity records as timeline rows under a fixed header row. Position 0 draws the header
 * with home images and hides the record parts. Each later position p shows the record at index p-1
 * of the list, formatting its values, start time and duration, and choosing a label, icon and
 * color by mode.
 */
package com.solmefen.watchware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmefen.watchware.R;
import com.solmefen.watchware.holder.SportsStatusHolder;
import com.solmefen.watchware.objectdata.ActivityDataRow;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SportsStatusItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<ActivityDataRow> rows;

	public SportsStatusItemAdapter(LayoutInflater inflater, ArrayList<ActivityDataRow> rows) {
		this.inflater = inflater;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		// The count is one more than the record list, so an empty list still shows the header.
		return rows.size() + 1; // 1 -> the first row is the home header
	}

	@Override
	public Object getItem(int position) {
		// Indexes the record list directly; getView passes position - 1 to map list positions onto
		// it.
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SportsStatusHolder holder;
		if (convertView == null) {
			holder = new SportsStatusHolder();
			convertView = this.inflater.inflate(R.layout.status_item, null);
			holder.statusFrame = (LinearLayout) convertView.findViewById(R.id.status_frame);
			holder.topline = (ImageView) convertView.findViewById(R.id.topline);
			holder.textTimes = (TextView) convertView.findViewById(R.id.text_time);
			holder.imgActivityTypeBg = (ImageView) convertView.findViewById(R.id.typeColor);
			holder.imgActivityType = (ImageView) convertView.findViewById(R.id.typeIcon);
			holder.textActivityType = (TextView) convertView.findViewById(R.id.text_sports_type);
			holder.textDuration = (TextView) convertView.findViewById(R.id.text_sports_time);
			holder.textSteps = (TextView) convertView.findViewById(R.id.text_steps);
			holder.textCalories = (TextView) convertView.findViewById(R.id.text_calories_burned);
			holder.textCaloriesAverage = (TextView) convertView.findViewById(R.id.text_calories_burned_speed);
		} else {
			holder = (SportsStatusHolder) convertView.getTag();
		}
		// The header branch hides the frame, line and time that a recycled record row may have
		// left visible, and the record branch shows them again.
		if (position == 0) {
			holder.statusFrame.setVisibility(View.GONE);
			holder.topline.setVisibility(View.INVISIBLE);
			holder.textTimes.setVisibility(View.INVISIBLE);
			holder.imgActivityType.setImageResource(R.drawable.home_icon);
			holder.imgActivityTypeBg.setImageResource(R.drawable.home_bkg);
		} else {
			ActivityDataRow rowItem = ((ActivityDataRow) this.getItem(position - 1));
			DecimalFormat df = new DecimalFormat("##.##");
			DecimalFormat df2 = new DecimalFormat("##");
			holder.statusFrame.setVisibility(View.VISIBLE);
			holder.topline.setVisibility(View.VISIBLE);
			holder.textTimes.setVisibility(View.VISIBLE);
			// Values are read from the row's data by key with 0.0 as fallback; "##.##" keeps up to
			// two decimals and drops trailing zeros.
			holder.textSteps.setText("" + df.format(rowItem.data.get(1, 0.0D)));
			// The key 3 value is divided by 1000, so 2500 is shown as 2.5.
			holder.textCalories.setText("" + df.format(rowItem.data.get(3, 0.0D) / 1000.0));
			holder.textCaloriesAverage.setText("" + String.valueOf(rowItem.data.get(2, 0.0D)));
			String sTimes;
			String sMins;
			// Hour and minute are padded to two digits, so 7 and 5 show as 07:05.
			if (rowItem.hour >= 10) {
				sTimes = "" + rowItem.hour;
			} else {
				sTimes = "0" + rowItem.hour;
			}
			if (rowItem.minute >= 10) {
				sMins = "" + rowItem.minute;
			} else {
				sMins = "0" + rowItem.minute;
			}
			holder.textTimes.setText(sTimes + ":" + sMins);
			// The unit text is loaded first and then read back so totalMin can be put before it,
			// e.g. 30 followed by the unit string.
			holder.textDuration.setText(R.string.min);
			holder.textDuration.setText(rowItem.totalMin + holder.textDuration.getText().toString());
			// "##" rounds to a whole number, so 4.6 shows as 5M.
			holder.textCaloriesAverage.setText(df2.format(rowItem.data.get(2, 0.0D)) + "M");

			switch (rowItem.mode) {
			case 0:
				holder.textActivityType.setText(R.string.walk);
				holder.imgActivityType.setImageResource(R.drawable.walkingicon);
				holder.imgActivityTypeBg.setImageResource(R.drawable.blue);
				break;
			case 1:
				holder.textActivityType.setText(R.string.run);
				holder.imgActivityType.setImageResource(R.drawable.runningicon);
				holder.imgActivityTypeBg.setImageResource(R.drawable.red);
				break;
			case 2:
				holder.textActivityType.setText(R.string.bike);
				holder.imgActivityType.setImageResource(R.drawable.bikeicon);
				holder.imgActivityTypeBg.setImageResource(R.drawable.green);
				break;
			// Modes other than 0, 1 and 2 get the walk label, icon and color.
			default:
				holder.textActivityType.setText(R.string.walk);
				holder.imgActivityType.setImageResource(R.drawable.walkingicon);
				holder.imgActivityTypeBg.setImageResource(R.drawable.blue);
				break;
			}
		}
		convertView.setTag(holder);
		return convertView;
	}
}
