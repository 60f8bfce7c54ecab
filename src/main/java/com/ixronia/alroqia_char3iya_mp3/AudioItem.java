/*
 * A plain carrier for a track's metadata, passed between components as a Parcelable. A track's
 * identity is its uri alone (isSameAs, sameTrack), while equals compares every field. So two
 * versions of one track can be the same track yet not equal.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder), a remote
 * url or a local file path, as the source says.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The names are the values of R.array.Podcast32596_track_types.
	 */
	public enum Source
	{
		ASSET, DOWNLOAD, STREAM;

		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	/**
	 * A shared sentinel: AudioService checks hasTrack by reference against it, so an item with
	 * equal fields still counts as a real track.
	 */
	private static final AudioItem EMPTY = new AudioItem("", null, null, Source.DOWNLOAD);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/**
	 * A date string, or null.
	 */
	public String lastModified;
	/**
	 * In seconds, 0 when unknown.
	 */
	public int duration;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	public boolean isDownloadable()
	{
		return source == Source.DOWNLOAD;
	}

	/**
	 * True when the uri is a path on this device, "/..." or "file:...".
	 */
	public boolean hasLocalFile()
	{
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && Equals.equal(uri, other.uri);
	}

	/**
	 * False when a is null, and also when b is null, through isSameAs.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameAs(b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Equals.equal(uri, other.uri) &&
				Equals.equal(title, other.title) &&
				Equals.equal(description, other.description) &&
				Equals.equal(artist, other.artist) &&
				Equals.equal(album, other.album) &&
				Equals.equal(lastModified, other.lastModified) &&
				duration == other.duration &&
				source == other.source;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Writes must stay in the exact order createFromParcel reads them. source is written as
		// its enum name, so it must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(lastModified);
		out.writeInt(duration);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String lastModified = in.readString();
			int duration = in.readInt();
			// The remaining fields are read in order before construction and assigned afterwards,
			// because the constructor takes only four of them.
			AudioItem item = new AudioItem(uri, title, description, Source.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.lastModified = lastModified;
			item.duration = duration;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
