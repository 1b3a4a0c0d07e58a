/*
 * Lets the user reassign the three customizable sports grid slots on the watch. onCreate loads the
 * option names, two icon sets and the current grid array from WatchwareApplication. initView fills
 * the three slots from array entries 1 to 3, and a swap button opens a grid dialog whose pick
 * overwrites one entry and redraws the slots. Changes stay in the array until Save hands it back
 * to the application, rewrites the watch UI config and returns the parent to tab 0.
 */
package com.solmefen.watchware.ui.fragment;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmefen.watchware.R;
import com.solmefen.watchware.WatchwareApplication;
import com.solmefen.watchware.adapter.SportGridAdapter;
import com.solmefen.watchware.holder.GridItemHolder;
import com.solmefen.watchware.ui.activity.KreyosActivity;

public class SportsWatchCustomizeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Icons for the picker grid in the dialog, while iconList2 holds the icons drawn in the slots;
	 * both are recycled in onDestroy.
	 */
	private TypedArray iconList;
	private TypedArray iconList2;
	/**
	 * Slot values are 1-based indexes into typeList and the icon arrays; entries 1 to 3 are the
	 * slots edited here.
	 */
	private int[] sports_grids_data;
	private Dialog dialog;
	private String[] typeList;
	private WatchwareApplication watchwareApp;

	private TextView textSave;
	/**
	 * The three id arrays are parallel: position i refers to slot i + 1 of sports_grids_data.
	 */
	private int[] textWorkoutTypeID = new int[] {R.id.textCustomType1,R.id.textCustomType2,R.id.textCustomType3};
	private int[] textSwapID = new int[] {R.id.textSwap1,R.id.textSwap2,R.id.textSwap3};
	private int[] imgIconID = new int[] {R.id.imgCustomIcon1,R.id.imgCustomIcon2,R.id.imgCustomIcon3};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeList = getResources().getStringArray(R.array.sprots_grid_option);
		iconList = getResources().obtainTypedArray(R.array.sports_grid_icon);
		iconList2 = getResources().obtainTypedArray(R.array.sports_grid_icon_2);
		watchwareApp = (WatchwareApplication) getActivity().getApplicationContext();
		sports_grids_data = watchwareApp.getSportsGridData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sports_watch_customize, null);
		
		initView(v);
		
		setEvent(v);
		
		return v;
	}
	
	private void setEvent(View v) {
		for (int i = 0; i < textSwapID.length; i++) {
			v.findViewById(textSwapID[i]).setOnClickListener(this);
		}
		textSave.setOnClickListener(this);
		
	}
	private void initView(View v) {
		textSave = (TextView)v.findViewById(R.id.text_save);
		for (int i = 0; i < textWorkoutTypeID.length; i++) {
			TextView textView = (TextView) v.findViewById(textWorkoutTypeID[i]);
			// Subtracting 1 turns the stored 1-based value into an array index, e.g. a stored 4
			// shows typeList[3]; a missing icon falls back to icon_speed.
			textView.setText(typeList[sports_grids_data[i+1] -1]);
			ImageView imageView = (ImageView) v.findViewById(imgIconID[i]);
			imageView.setImageResource(iconList2.getResourceId(sports_grids_data[i+1] -1, R.drawable.icon_speed));
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycles both TypedArrays and dismisses any open dialog so it does not outlive the
		// fragment.
		if (iconList != null) {
			iconList.recycle();
		}
		if (iconList2 != null) {
			iconList2.recycle();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_save:
			saveResult();	
			break;
		case R.id.textSwap1:
			createDialog(1);
			break;
		case R.id.textSwap2:
			createDialog(2);
			break;
		case R.id.textSwap3:
			createDialog(3);
			break;
		}
	}

	/**
	 * All steps share one catch, so the save_fail toast also covers a host that is not a
	 * KreyosActivity or a parent that is not a SportsWatchFragment.
	 */
	private void saveResult() {
		 try {
			 watchwareApp.setSportsGridData(sports_grids_data);
			 ((KreyosActivity) getActivity()).writeWatchUIConfig();
			 Toast.makeText(getActivity(), getString(R.string.save_success), Toast.LENGTH_LONG).show();
			 ((SportsWatchFragment) getParentFragment()).changeTab(0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), getString(R.string.save_fail), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a new full-width dialog on each swap tap and replaces the dialog field; the slot
	 * number is passed to SportGridAdapter.
	 */
	private void createDialog(int index) {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = getActivity().getLayoutInflater().inflate(R.layout.sport_grid_dialog, null); 
		GridView gridView = (GridView) v.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(new SportGridAdapter(getActivity(), index, iconList));
		dialog.setContentView(v);
		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;// 对话框宽度占满
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 对话框背景透明
		dialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cells whose holder is not enabled only show a toast and leave the array unchanged.
		GridItemHolder holder = (GridItemHolder) view.getTag();
		if (holder.enable == true) {
			// The adapter's item id picks the slot to write, and the position becomes the new
			// 1-based value, e.g. picking the third cell stores 3. The slots are redrawn from the
			// array at once but not saved.
			sports_grids_data[(int) id] = position + 1;
			if (dialog!=null) {
				dialog.dismiss();
			}
			initView(getView());
		}else {
			Toast.makeText(getActivity(), getString(R.string.not_enabled), Toast.LENGTH_LONG).show();
		}
	}
}
