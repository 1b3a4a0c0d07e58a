/*
 * Shows the sports watch screen with two tabs and swaps a child fragment into its content area for
 * the chosen tab. tabID and tabs share one index, which changeTab uses both to mark the selected
 * tab and to pick the child fragment.
 */
package com.solmefen.watchware.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmefen.watchware.R;

/**
 * Sports watch screen: tab 0 is the workout, tab 1 customizes the sports grid.
 */
public class SportsWatchFragment extends Fragment implements View.OnClickListener {
	private int[] tabID = new int[] { R.id.tab_workout, R.id.tab_customize };
	private View[] tabs = new View[tabID.length];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sports_watch, null);
		for (int i = 0; i < tabID.length; i++) {
			tabs[i] = v.findViewById(tabID[i]);
			tabs[i].setOnClickListener(this);
		}
		changeTab(0);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the workout tab counts as tab 1; only the two tab views get
		// this listener.
		changeTab(v.getId() == R.id.tab_workout ? 0 : 1);
	}

	public void changeTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
		// A new child fragment is created on every switch, even to the tab already shown.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.sports_content, index == 0 ? new SportsWatchWorkoutFragment() : new SportsWatchCustomizeFragment())
				.commit();
	}
}
