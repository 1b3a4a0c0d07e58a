/*
 * Stand-in: android.support.v4.preference.PreferenceFragment is not served under this name. This
 * class hands on to the served fork of the same fragment and holds the theme that the preference
 * list is inflated with.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
	protected ContextThemeWrapper contextThemeWrapper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater.cloneInContext(contextThemeWrapper), container, savedInstanceState);
	}
}
