/*
 * Tries a fixed list of patterns in order and returns the first that parses, so the more specific
 * patterns must stay ahead of the bare date.
 */
package com.ixronia.alroqia_char3iya_mp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates podcast feeds use: RFC 822 and ISO 8601.
 */
public final class DateParser
{
	private static final String[] FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd",
	};

	/**
	 * Null when no format reads the text.
	 */
	public static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}
		for (String format : FORMATS)
		{
			// A fresh formatter per attempt, since SimpleDateFormat keeps mutable state;
			// non-lenient parsing rejects out-of-range fields instead of rolling them over.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try
			{
				return parser.parse(text.trim());
			}
			catch (ParseException e)
			{
				// try the next format
			}
		}
		return null;
	}
}
