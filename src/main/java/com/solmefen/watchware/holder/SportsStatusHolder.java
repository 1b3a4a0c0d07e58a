/*
 * Plain holder for the views of one sports status row: its frame, top line, activity type image
 * and label, and the times, duration, steps and calories texts.
 */
package com.solmefen.watchware.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SportsStatusHolder {
	public LinearLayout statusFrame;
	public ImageView topline;
	public TextView textTimes;
	public ImageView imgActivityTypeBg;
	public ImageView imgActivityType;
	public TextView textActivityType;
	public TextView textDuration;
	public TextView textSteps;
	public TextView textCalories;
	public TextView textCaloriesAverage;
}
