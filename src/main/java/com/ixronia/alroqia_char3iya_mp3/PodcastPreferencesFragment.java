package com.ixronia.alroqia_char3iya_mp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	// View fields
	private ListPreference playModePreference;

	/**
	 * Called by the library once the preference manager exists. It installs the screen from the
	 * preferences resource.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		/* Get the play mode preference */
		playModePreference = (ListPreference) findPreference(
				"DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// This balances the registration in onResume, so changes are tracked only between
			// resume and pause.
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry()
				.toString());

		/* Get the preferences */
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		/* Refresh the summary of a changed list preference */
		Preference preference = findPreference(key);
		// Only list preferences have their summary refreshed. Other keys are ignored.
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}
	}

}
