package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {


	// View fields
	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when nothing is stored. The stored string must be a PlaybackMode name,
	 * or valueOf throws IllegalArgumentException. The key must match the one
	 * PodcastPreferencesFragment looks up.
	 */
	public static PlaybackMode getDefaultPlayMode(Context context) {
		/* Default to streaming */
		PlaybackMode defaultPlayMode = PlaybackMode.STREAM;

		/* Get the shared preferences */
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager
				.getDefaultSharedPreferences(context);

		/* Check to see if there are preferences */
		if (preferences != null) {

			/* Get the stored play mode */
			String playModeName = preferences.getString(
					"DEFAULT_PLAY_MODE",
					PlaybackMode.STREAM.name());

			/* Convert the stored string to a PlaybackMode */
			defaultPlayMode = PlaybackMode.valueOf(playModeName);

		}

		return defaultPlayMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set our view from the layout resource
		setContentView(R.layout.podcast_preferences_layout);

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		// obtain reference to toolbar
		toolbar = findViewById(R.id.toolbar);

		// add toolbar to the activity
		if (toolbar != null) {
			// The layout may lack a toolbar. In that case the action bar, if any, comes from the
			// theme.
			setSupportActionBar(toolbar);
		}

		// Get a reference to the ActionBar
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Configure the action bar: the up button and the title
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// Set the title
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home acts as back: it closes the screen. The item is still passed to super.
		if (id == android.R.id.home) {
			/* Exit the podcast preferences */
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop is reported to AdManager, after the superclass has handled it.
		AdManager.onActivityStop(this);
	}
}
