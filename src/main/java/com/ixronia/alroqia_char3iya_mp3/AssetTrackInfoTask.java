/*
 * This is the track-info background step for asset tracks, and it yields empty metadata instead of
 * reading any stream.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * An asset file has no stream statistics: the dialog shows the item's own title and description.
 * The descriptors handed in are closed here.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		// An IOException on one descriptor is only printed, so the rest still get closed.
		for (AssetFileDescriptor descriptor : descriptors)
		{
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return ShoutcastMetadata.empty();
	}
}
