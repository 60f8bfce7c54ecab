/*
 * Supplies the track-info task for remote files: it does no network work and always hands the
 * shared empty metadata to the listener.
 */
package com.ixronia.alroqia_char3iya_mp3;

/**
 * A remote file has no stream statistics: the dialog shows the item's own title and description.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
	public RemoteTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris)
	{
		// Returns the shared instance, so a listener comparing by reference sees "no stream info".
		return ShoutcastMetadata.empty();
	}
}
