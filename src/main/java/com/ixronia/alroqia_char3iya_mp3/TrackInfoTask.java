/*
 * Base of the track-info tasks: a subclass computes the metadata in doInBackground, and
 * onPostExecute, which AsyncTask runs on the main thread, passes it to the listener.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.os.AsyncTask;

/**
 * Fetches the info of one track in the background and hands the result to the listener on the UI
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata>
{
	public interface Listener
	{
		void onTrackInfo(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata)
	{
		// The listener stays referenced by the task until it finishes, and is called once per
		// completed run.
		listener.onTrackInfo(metadata);
	}
}
