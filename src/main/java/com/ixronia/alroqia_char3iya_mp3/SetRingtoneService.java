/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound type from the extras, picks the public directory for the type and copies the audio there.
 * It then inserts a media store row flagged for that type and makes that row the type's default.
 * An IOException deletes the partial file before reporting ERROR. The broadcast carries only the
 * action, so receivers learn success or failure but not which item it was for.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio (an asset, else the uri's content over HTTP) into the public folder for
 * the sound type, registers it with the media store and makes it that type's default sound.
 * Reports RINGTONE_SET, or ERROR when the audio can't be read or written, by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Receivers must register for these actions with the local broadcast manager, because
	 * broadcast() never sends them system-wide.
	 */
	private static final String ACTION_RINGTONE_SET = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means a ringtone; an unknown type still goes to the ringtones folder, but
		// then none of the three IS_ flags below is set.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directoryType;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryType = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryType = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directoryType = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		// The result of mkdirs is ignored; if the folder can't be made, opening the output file
		// below throws an IOException and ERROR is reported.
		directory.mkdirs();
		// The file is named after the uri's last path segment, e.g. "sounds/a.mp3" gives "a.mp3";
		// an existing file of that name is overwritten.
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(directory, name);

		try
		{
			InputStream in;
			if (item.isAsset())
			{
				// Asset path: folder "audio" and uri "a.mp3" give "audio/a.mp3"; no folder gives "a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
			}
			else
			{
				in = new URL(item.uri).openStream();
			}
			// copy closes the input stream even when reading or writing fails.
			copy(in, file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Removes the partly written file so no truncated sound stays in the public folder.
			file.delete();
			broadcast(ACTION_ERROR);
			return;
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file name's extension; an unrecognised extension gives
		// null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one flag is true, so the row is marked only for the
		// sound type being set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// The content uri is chosen from the file's path, so a file on external storage goes into
		// the external audio table.
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		// A null uri means no row was inserted, so there is nothing to make the default.
		if (soundUri == null)
		{
			broadcast(ACTION_ERROR);
			return;
		}
		// Stores the new row's uri as the default sound for this type in the system settings.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		broadcast(ACTION_RINGTONE_SET);
	}

	/**
	 * Streams in to file in 8 KB chunks; both streams are closed on every path, out before in.
	 */
	private static void copy(InputStream in, File file) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private void broadcast(String action)
	{
		Intent intent = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT too, since every category of an
		// intent has to appear in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
