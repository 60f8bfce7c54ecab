/*
 * Formats playback times, file sizes and progress values for display; time strings use Locale.US,
 * so the digits stay the same whatever the device language.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormat
{
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String formatTime(int millis)
	{
		// Integer division drops partial seconds, e.g. 61999 ms shows as "1:01".
		return formatDuration(millis / 1000);
	}

	public static String formatDuration(int seconds)
	{
		int hours = seconds / 3600;
		// Minutes wrap at 60, which only matters once hours are shown: 3725 s gives 1, 2 and 5, so
		// "1:02:05".
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		// Below an hour the minutes are not padded: 605 s gives "10:05" and 65 s gives "1:05".
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * The byte count, as a short file size, put into format's %1$s.
	 */
	public static String formatBytes(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	public static String formatBytesOfTotal(Context context, long bytes, long total, String format)
	{
		// The byte count fills %1$s and the total fills %2$s, both as short file sizes.
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, total));
	}

	/**
	 * Bytes in kilobytes, so the count of a large file fits a ProgressBar's int range.
	 */
	public static int toProgressUnits(long bytes)
	{
		// E.g. 5 GB, or 5368709120 bytes, gives 5242880; a ProgressBar's max must be converted the
		// same way for the bar to line up.
		return (int) (bytes / 1024);
	}
}
