package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background.
 * <p/>
 */
public class Podcast32596_PlaylistManager extends IntentService {

	// Constants
	private static final String ACTION_PREFIX = "com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.";

	/**
	 * Extras use this shorter prefix, while actions and broadcasts use ACTION_PREFIX. Senders and
	 * receivers must use these constants and not rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ixronia.alroqia_char3iya_mp3.PlaylistManager.";

	// User-facing actions
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * A value of zero or less accepts a saved playlist of any age. When the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";


	/**
	 * The status is stored in this preferences file under STATUS_KEY as the enum name, so other
	 * components can read it through readStatus.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Working variables
	private volatile Playlist.Loader loader;

	/**
	 * This is static, so it outlives each service instance. Load and expand replace it before they
	 * broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This is set by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.Expander expander;

	/**
	 * This holds the last value given to setStatus. broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile ServiceStatus status = ServiceStatus.UNKNOWN;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Podcast32596_PlaylistManager() {
		super("Podcast32596_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of zero, so a saved playlist is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		/* Create a load playlist intent */
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast32596_PlaylistManager.class);

		/* Add a filename extra */
		intent.putExtra(EXTRA_FILENAME, filename);

		/* A maximum age of zero accepts saved playlists of any age */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns a playlist only when the saved one counts as FRESH. Otherwise it returns null: when
	 * stale, missing, unreadable, cancelled or marked SAVE_FAILED. When cancelled or SAVE_FAILED,
	 * no status is set, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		ServiceStatus status;

		/* Initialize the current playlist to null */
		Playlist playlist = null;

		/* Create a playlist loader */
		loader = new Playlist.Loader();

		if (loader != null) {
			/* Attempt to loadFrom data from a properly-formatted file */
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// age.
				long timestamp = System.currentTimeMillis();

				/* Try to recover a saved playlist */
				loader.loadFrom(this, filename);

				// Example: with a maxAgeMillis of 86400000, a playlist saved 90000000 ms ago is
				// STALE. A negative age, where the saved time lies ahead of the clock, is also
				// STALE unless maxAgeMillis is zero or less.
				if (!loader.isCancelled()
						&& loader.saveState != Playlist.Loader.SaveState.SAVE_FAILED) {
					/* Have the age of the recovered playlist */
					long savedAge = timestamp - loader.savedTimeMillis;

					// Only fresh files or outdated files we don't care about
					// are acceptable
					if (maxAgeMillis <= 0) {
						status = ServiceStatus.FRESH;
					} else if (savedAge >= 0 && savedAge <= maxAgeMillis) {
						status = ServiceStatus.FRESH;
					} else {
						status = ServiceStatus.STALE;
					}

					// Do something with the file based on the file's status
					switch (status) {
					// AudioService receives the playlist here, before onHandleIntent checks for
					// cancellation or sends any broadcast.
					case FRESH:

						/* Create a playlist with the loader and this context */
						playlist = new Playlist(loader, this);

						/* Set current playlist status to FRESH */
						setStatus(ServiceStatus.FRESH);

						/* Pass the playlist to the main AudioService */
						AudioService.onPlaylistLoaded(playlist);
						break;

					// Returning null makes the caller send PLAYLIST_NOT_LOADED carrying the STALE
					// status.
					case STALE:
						/* Record the STALE status */
						setStatus(status);

						/* Return a null playlist */
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// Otherwise the missing-file case could not be told apart.
				status = ServiceStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				/* Announce that we tried to open a bad file */
				e.printStackTrace();
				status = ServiceStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a ServiceStatus name.
	 */
	static ServiceStatus readStatus(ContextWrapper context) {
		/* Initialize the status to UNKNOWN */
		ServiceStatus status = ServiceStatus.UNKNOWN;

		/* Get the shared preferences */
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE_NAME, MODE_PRIVATE);

		/* Check to see if there are preferences */
		if (preferences != null) {
			/* Check to see if the preferences contain the status */
			if (preferences.contains(STATUS_KEY)) {
				/* Get the status string */
				String statusString = preferences.getString(STATUS_KEY,
						ServiceStatus.UNKNOWN.name());

				/* Convert the status string to a ServiceStatus */
				status = ServiceStatus.valueOf(statusString);
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the file is opened with openFileOutput in private mode, which replaces any
	 * existing content.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check that a playlist and a filename were given
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			/* Announce that there was nothing to save */
			setStatus(ServiceStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			/* Save the intent status */
			setStatus(ServiceStatus.SAVING);

			/* Initialize the loader with the current playlist */
			loader = new Playlist.Loader(playlist);

			if (loader != null) {
				/* Set save status to SAVE_STARTED */
				loader.saveState = Playlist.Loader.SaveState.SAVE_STARTED;

				/* Attempt to saveTo the created playlist */
				try {
					DataOutputStream dataOutputStream = null;

					// The inner catch marks SAVE_FAILED and rethrows. The finally block still
					// closes the stream, and the outer catch reports the failure.
					try {
						/* Open a data output stream on the file to saveTo */
						dataOutputStream = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(filename, MODE_PRIVATE)));

						loader.saveTo(dataOutputStream);
						/* Set save status to SAVE_SUCCEEDED */
						loader.saveState = Playlist.Loader.SaveState.SAVE_SUCCEEDED;
					} catch (IOException e) {
						/* Set save status to SAVE_FAILED */
						loader.saveState = Playlist.Loader.SaveState.SAVE_FAILED;

						throw e;
					} finally {
						// Close the data output stream
						if (dataOutputStream != null) {
							// An IOException from flush or close also reaches the outer catch. The
							// result is then ERROR_SAVING, even though saveState already reads
							// SAVE_SUCCEEDED.
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}

					/* Update the status */
					setStatus(ServiceStatus.SAVED);

					/* Broadcast that the playlist was saved */
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// This line is reached only when the write and the close both succeed.
					// Returning skips the failure report below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

				/* Announce that saving failed */
				setStatus(ServiceStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and writes to preferences with commit, which blocks until written. A
	 * readStatus call that follows sees the new value at once.
	 */
	private void setStatus(ServiceStatus status) {
		/* Report the status to the user */
		this.status = status;

		/* Get the shared preferences */
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME,
				MODE_PRIVATE);

		/* Check to see if there are preferences */
		if (preferences != null) {
			/* Get a preferences editor */
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			/* Check to see if there is an editor */
			if (preferencesEditor != null) {
				/* Write the status to file */
				preferencesEditor.putString(STATUS_KEY, status.name());

				/* Commit the data */
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		/* Construct a broadcast indicating an error */
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());

		/* Check to see if we need to provide additional information */
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		/* Broadcast the error */
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		/* Read the status of the PlaylistManager */
		ServiceStatus status = readStatus(context);

		/* Report if the PlaylistManager is expanding */
		return status == ServiceStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		/* Read the status of the PlaylistManager */
		ServiceStatus status = readStatus(context);

		/* Report if the PlaylistManager is loading or expanding */
		return ((status == ServiceStatus.LOADING)
				|| (status == ServiceStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		/* Read the status of the PlaylistManager */
		ServiceStatus status = readStatus(context);

		/* Report if the PlaylistManager is saving or expanding */
		return ((status == ServiceStatus.SAVING)
				|| (status == ServiceStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// On shutdown, a save that has not finished is marked canceled, unless the service status
		// is still SAVING.
		if ((status != ServiceStatus.SAVING) && (loader != null)
				&& ((loader.saveState == Playlist.Loader.SaveState.SAVE_NOT_STARTED)
						|| (loader.saveState == Playlist.Loader.SaveState.SAVE_STARTED))) {
			/* This is an abortive shutdown. Mark any pending save as canceled */
			loader.saveState = Playlist.Loader.SaveState.SAVE_CANCELED;
		}

		if ((expander != null)
				&& ((expander.expandState == Playlist.Expander.ExpandState.EXPAND_NOT_STARTED)
						|| (expander.expandState == Playlist.Expander.ExpandState.EXPAND_STARTED))) {
			/* This is an abortive shutdown. Cancel the playlist expander */
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * In onHandleIntent processing is done on a background thread. Long-running
	 * tasks can be done here.
	 * <p/>
	 * This method executes on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		/* Get the intent and its action */
		if (intent != null) {
			// Extract the requested action
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Announce that we're loading the file
				setStatus(ServiceStatus.LOADING);

				// Get the filename of the playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0. Without the extra, playlists older than one
				// day are rejected as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					// We got a null filename. Inform the user;
					setStatus(ServiceStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					/* Attempt to loadFrom the specified file */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel takes priority even when a playlist was loaded. AudioService may
					// already have received that playlist from loadPlaylist.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Loading was cancelled. Inform the user
						setStatus(ServiceStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// The playlist was loaded successfully.

						// Send a broadcast containing the playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// We failed to loadFrom the playlist. Inform the user
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// This is the status that loadPlaylist recorded: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING after a SAVE_FAILED state.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcast);

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Announce that we're expanding the playlist
				setStatus(ServiceStatus.EXPANDING);

				// Get the current playlist
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playListId = playlist.id;

					// Get the Resources representing the files, titles,
					// descriptions, and track types
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);

					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get the filename to save the expanded playlist
					// in, if any
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// We canceled the thread while expanding the playlist.
						// Inform the user
						setStatus(ServiceStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// in onStartCommand can reach it.
							expander = new Playlist.Expander(playlist.id, playlist.items);

							if (expander != null) {
								// Resolve the resource ids to String[]s
								String[] fileUriStrings = resources
										.getStringArray(filesResId);
								String[] titleStrings = resources
										.getStringArray(titlesResId);
								String[] descriptionStrings = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources
										.getStringArray(trackTypesResId);

								// Initialize the expander.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.link = playlist.link;

								// Expand the given playlist using the given
								// parameters and get the expanded playlist
								expandedPlaylist = expander
										.expand(fileUriStrings, titleStrings,
												descriptionStrings,
												trackTypeNames)
										.toPlaylist();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						// We canceled the playlist while expanding the playlist
						// Inform the user
						setStatus(ServiceStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else if (expandedPlaylist != null) {
						// The thread successfully expanded the playlist. Send
						// the expanded playlist to the service
						setStatus(ServiceStatus.EXPANDED);
						AudioService
								.onPlaylistExpanded(expandedPlaylist);

						// Inform the user that the playlist was expanded
						// successfully.
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist becomes the expanded playlist, the one AudioService
							// was given.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Save the expanded playlist if needed.
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expanding the playlist failed. Inform the user.
						setStatus(ServiceStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} else {
					// We got a null playlist. Inform the user;
					setStatus(ServiceStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Initialize status to SAVING
				setStatus(ServiceStatus.SAVING);

				// Get a copy of the current playlist
				Playlist playlist = currentPlaylist;

				// Get the filename to save the playlist in
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist in the file specified by filename
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy. The
	 * intent is still passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					/*
					 * Set save status to SAVE_CANCELED to cancel any shutdown
					 * saving
					 */
					loader.saveState = Playlist.Loader.SaveState.SAVE_CANCELED;
				}

				if (expander != null) {
					/* Cancel any pending playlist expansion */
					expander.cancel();
				}

				/* Stop the service */
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}

}
