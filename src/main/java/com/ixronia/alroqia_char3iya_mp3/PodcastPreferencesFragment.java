package com.ixronia.alroqia_char3iya_mp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	// View fields
	private ListPreference playModePreference;

	/**
	 * Throws if a is still null, which is before super.onCreate has run. After that, it installs
	 * the new screen only when it differs from the one held in c.
	 */
	@Override
	public final void a() {
		PreferenceScreen preferenceScreen;
		android.support.v7.preference.d preferenceManager = a;

		if (preferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		preferenceScreen = preferenceManager.a(d_3, b());
		/* Get the preference manager */
		android.support.v7.preference.d mPreferenceManager = a;

		boolean result = true;

		// The old screen has l() called before it is replaced. When the same screen comes back,
		// nothing changes and no message is posted.
		if (preferenceScreen != mPreferenceManager.c) {
			if (mPreferenceManager.c != null) {
				mPreferenceManager.c.l();
			}

			mPreferenceManager.c = preferenceScreen;
			result = true;
		} else {
			result = false;
		}

		if (result) {
			if ((preferenceScreen != null)) {
				b = true;

				/* Post a message to the handler if none is pending */
				if (c && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}

		/* Get the play mode preference */
		playModePreference = (ListPreference) b().c(
				"DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = android.support.v7.preference.d
				.a(getActivity());
		if (preferences != null) {
			// This balances the registration in onResume, so changes are tracked only between
			// resume and pause.
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f()
				.toString());

		/* Get the preferences */
		SharedPreferences preferences = android.support.v7.preference.d
				.a(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		/* Refresh the summary of a changed list preference */
		Preference preference = a(key);
		// Only list preferences have their summary refreshed. Other keys are ignored.
		if (preference instanceof ListPreference) {
			preference.a(((ListPreference) preference).f());
		}
	}

}
