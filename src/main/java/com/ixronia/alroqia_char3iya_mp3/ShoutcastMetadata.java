/*
 * Holds one snapshot of a Shoutcast server's listener counts, status, bitrate and current song;
 * the constructor is package-private, so only code in this package builds one.
 */
package com.ixronia.alroqia_char3iya_mp3;

/**
 * The statistics a Shoutcast server gives in its 7.html page. empty() is one shared instance that
 * callers compare by reference to mean "no stream info".
 */
public class ShoutcastMetadata
{
	/**
	 * All counters are zero and the title is empty, yet callers tell it apart by identity: a
	 * parsed page of all zeros is a different object.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	/**
	 * The counters are public and mutable, so writing to them on the shared empty instance would
	 * change it for every caller.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
					  int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Never null; "" when the server names no song.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}

	public static ShoutcastMetadata empty()
	{
		return EMPTY;
	}
}
