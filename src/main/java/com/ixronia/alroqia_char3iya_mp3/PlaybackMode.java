/*
 * Stored by name, so renaming a constant changes the value the preferences hold.
 */
package com.ixronia.alroqia_char3iya_mp3;

/**
 * How an uncached downloadable episode is played: streamed from its uri, or downloaded to the
 * audio cache first and played from there. The names are the values the preferences store.
 */
public enum PlaybackMode
{
	STREAM, DOWNLOAD
}
