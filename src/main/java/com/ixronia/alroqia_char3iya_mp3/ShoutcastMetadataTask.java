/*
 * Runs as a background task: doInBackground builds the statistics page url from the stream uri,
 * reads the whole body and passes it to parse, whose result TrackInfoTask delivers to the
 * listener. parse is static and package-visible and works on a plain string, with no network.
 */
package com.ixronia.alroqia_char3iya_mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the 7.html page of the server of a stream uri (same scheme, host and port, path /7.html).
 * Its body is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A short or garbled page, or a failed fetch, gives ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String>
{
	public ShoutcastMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			// Only the first uri is used.
			URL streamUrl = new URL(uris[0]);
			URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Lines are joined with no separator, so a field broken across lines is glued
					// back together.
					body.append(line);
				}
				return parse(body.toString());
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return ShoutcastMetadata.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Strips the HTML tags and splits the seven fields; the song title keeps any commas it has.
	 */
	static ShoutcastMetadata parse(String html)
	{
		// E.g. "<html><body>3,1,9,50,7,128,Artist - A, B</body></html>" loses its tags and splits
		// into seven fields, the last being "Artist - A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, such as a page with no commas at all, does not match the
		// expected format.
		if (fields.length < 7)
		{
			return ShoutcastMetadata.empty();
		}
		try
		{
			// Page order differs from constructor order: the example gives status 1, current 3,
			// unique 7, peak 9, max 50 and bitrate 128.
			return new ShoutcastMetadata(
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[5].trim()),
					fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return ShoutcastMetadata.empty();
		}
	}
}
