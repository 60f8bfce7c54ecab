/*
 * Lists the manager's states, with in-progress, result, cancelled and error outcomes for loading,
 * expanding and saving; renaming a constant changes its stored and broadcast name.
 */
package com.ixronia.alroqia_char3iya_mp3;

/**
 * The state of Podcast32596_PlaylistManager. It is stored by name in the manager's preferences
 * and sent by name in its broadcasts.
 */
public enum ServiceStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
