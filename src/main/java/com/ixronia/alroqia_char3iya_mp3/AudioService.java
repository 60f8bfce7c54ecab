/*
 * Commands arrive as started intents at onStartCommand. A PLAY for a playlist the service lacks is
 * parked in pendingPlayIntent until the playlist manager hands the playlist over through
 * onPlaylistLoaded or onPlaylistExpanded. playTrack resets the MediaPlayer, picks a source in
 * setDataSource and prepares asynchronously; onPrepared, onCompletion and onError drive the rest.
 * Every state change goes through setState, which mirrors it onto the playlist, runs the
 * once-a-second position broadcasts and sends STATE_CHANGED. Bound screens read the public getters
 * and set the playlist directly.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * The player. It plays the tracks of one playlist with a MediaPlayer: ASSET items from the app's
 * assets, DOWNLOAD items the audio cache holds from their cached file, anything else streamed from
 * its uri. Commands arrive as started intents (START, PLAY, PAUSE, STOP, NEXT, PREVIOUS); the
 * screens bind to read its state and hear about changes through local broadcasts. Everything runs
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.ixronia.alroqia_char3iya_mp3.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String EXTRA_PREFIX = "com.ixronia.alroqia_char3iya_mp3.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.ixronia.alroqia_char3iya_mp3.broadcast.";

	/**
	 * The running service, for the playlist manager's static calls. Set and read on the main
	 * thread only.
	 */
	private static AudioService instance;

	/**
	 * Which player the playlist belongs to; the screens set 2, the podcast player.
	 */
	public int playerType;

	/**
	 * The index of the current item in the playlist, -1 when there is no track.
	 */
	public int currentTrackIndex = -1;

	public PlayerState state = PlayerState.Stopped;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private String trackTitle;
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	/**
	 * Where the track starts once prepared, in ms.
	 */
	private int startPosition;
	private boolean cachedPlayback;
	private boolean remotePlayback;
	/**
	 * A PLAY that waits for the playlist manager to load its playlist.
	 */
	private Intent pendingPlayIntent;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Sends the position once a second while playing.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain stops itself once the state leaves Playing, and setState restarts it.
			if (state == PlayerState.Playing)
			{
				Intent intent = newBroadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
				intent.putExtra(EXTRA_FILE, currentItem.uri);
				broadcaster.sendBroadcast(intent);
				handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A request without PLAYER_TYPE keeps the previous value.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			// NEXT and PREVIOUS act only when the playlist reports a move, and always start the
			// new track from 0.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				playTrack(playlist.getCurrentIndex(), 0, null);
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				playTrack(playlist.getCurrentIndex(), 0, null);
			}
		}
		// START only creates the service.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The player is released and the position chain cancelled before instance is cleared, so
		// later playlist deliveries find no service and do nothing.
		releasePlayer();
		handler.removeCallbacks(positionUpdater);
		instance = null;
		super.onDestroy();
	}

	/**
	 * Called by the playlist manager on its worker thread once it has loaded a playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	/**
	 * Called by the playlist manager on its worker thread once it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	private static void deliverPlaylist(final Playlist playlist)
	{
		// Posting to the main looper moves the hand-over onto the main thread, where instance and
		// pendingPlayIntent are read and written. instance is checked when the post runs, because
		// the service may have been destroyed in the meantime.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					instance.playPendingRequest(playlist);
				}
			}
		});
	}

	/**
	 * Carries out the PLAY that waited for this playlist. A playlist nobody waits for is ignored.
	 */
	private void playPendingRequest(Playlist loaded)
	{
		// Only the playlist whose id equals the waiting PLAY's PLAYLIST_ID is taken; any other
		// playlist, or one arriving with nothing pending, is dropped.
		if (pendingPlayIntent != null && loaded != null
				&& Equals.equal(loaded.id, pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID)))
		{
			Intent intent = pendingPlayIntent;
			pendingPlayIntent = null;
			// setPlaylist comes first, so play sees a matching id and starts the track instead of
			// asking for the load again.
			setPlaylist(loaded);
			play(intent);
		}
	}

	/**
	 * A PLAY naming a playlist the service does not hold fires the PLAYLIST_LOAD_INTENT and waits
	 * for the manager to hand that playlist over. The track in the player resumes (and moves to
	 * SEEK_TO when given); any other track starts from SEEK_TO, or the start. A missing or negative
	 * TRACK_INDEX plays the first track.
	 */
	private void play(Intent intent)
	{
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Without a PLAYLIST_ID, the request plays from whatever playlist is held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				// Stored before send, and cleared again if the PendingIntent was cancelled. A
				// later PLAY for another playlist replaces it, so only the newest request waits.
				pendingPlayIntent = intent;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlayIntent = null;
				}
			}
			// Without a load intent, a PLAY for an unknown playlist is dropped.
			return;
		}
		if (playlist == null)
		{
			return;
		}

		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index < 0)
		{
			index = 0;
		}
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		// Example: track 2 is paused and PLAY asks for index 2 with SEEK_TO 5000, so the track
		// seeks to 5 s and resumes. If the track is already playing and there is no SEEK_TO,
		// nothing happens.
		if (hasTrack() && index == currentTrackIndex && AudioItem.sameTrack(playlist.getItem(index), currentItem))
		{
			if (seekTo >= 0)
			{
				seekTo(seekTo);
			}
			if (state == PlayerState.Paused)
			{
				resume();
			}
		}
		else
		{
			// Math.max turns a missing SEEK_TO (-1) into 0.
			playTrack(index, Math.max(seekTo, 0), intent.getStringExtra(EXTRA_TITLE));
		}
	}

	/**
	 * Makes the item at index the current track and starts preparing it. The title, when
	 * non-empty, names the track instead of the item's own title. An index without an item does
	 * nothing.
	 */
	private void playTrack(int index, int seekTo, String title)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// The playlist's index and the service's index are set together, so followPlaylist and the
		// screens agree on the current track.
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		if (!TextUtils.isEmpty(title))
		{
			trackTitle = title;
		}
		else
		{
			trackTitle = TextUtils.isEmpty(item.title) ? item.uri : item.title;
		}
		startPosition = seekTo;

		// The screens hear of the new track before preparation starts, so they can show it while
		// it loads.
		Intent trackChanged = newBroadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcaster.sendBroadcast(trackChanged);
		broadcaster.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));

		// prepare(true) makes the player if stop released it. reset returns a used player to its
		// idle state so it can take a new data source.
		prepare(true);
		mediaPlayer.reset();
		prepared = false;
		cachedPlayback = false;
		remotePlayback = false;
		try
		{
			setDataSource(item);
		}
		catch (IOException e)
		{
			// A source that cannot be opened stops the service and sends ERROR.
			fail();
			return;
		}
		// Preparing must be set before prepareAsync, so onPrepared can tell whether a pause
		// arrived in between.
		setState(PlayerState.Preparing);
		mediaPlayer.prepareAsync();
	}

	private void setDataSource(AudioItem item) throws IOException
	{
		if (item.isAsset())
		{
			// Asset uris are relative to the playlist's folder: folder pl and uri a.mp3 open
			// pl/a.mp3. With no folder, the uri is used as is.
			String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try
			{
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
			}
			finally
			{
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				descriptor.close();
			}
			return;
		}
		// Cached files are looked up in the map registered as audio_cache.dat. With no such map,
		// every non-asset item is played from its uri.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (item.isDownloadable() && cacheMap != null && cacheMap.isCached(item.uri))
		{
			mediaPlayer.setDataSource(cacheMap.getFilePath(item.uri));
			cachedPlayback = true;
		}
		else
		{
			mediaPlayer.setDataSource(item.uri);
			// A local path or a file: uri is not remote; anything else is.
			remotePlayback = !item.hasLocalFile();
		}
	}

	private void pause()
	{
		// A pause when Paused or Stopped does nothing.
		if (state == PlayerState.Playing)
		{
			mediaPlayer.pause();
			setState(PlayerState.Paused);
		}
		else if (state == PlayerState.Preparing)
		{
			// onPrepared then leaves the track paused.
			setState(PlayerState.Paused);
		}
	}

	private void resume()
	{
		if (prepared)
		{
			mediaPlayer.start();
			setState(PlayerState.Playing);
		}
		else
		{
			// Resuming a track that is still preparing just puts back Preparing, so onPrepared
			// will start it.
			setState(PlayerState.Preparing);
		}
	}

	/**
	 * Releases the player and drops the track. stopSelf ends a started service; one that is still
	 * bound lives on until its last client unbinds.
	 */
	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		currentItem = AudioItem.empty();
		currentTrackIndex = -1;
		stopSelf();
	}

	/**
	 * Stops, then reports that the track could not be played.
	 */
	private void fail()
	{
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track));
		broadcaster.sendBroadcast(intent);
	}

	private void releasePlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The flags are cleared so the getters stop reporting position or source for a released
		// player.
		prepared = false;
		cachedPlayback = false;
		remotePlayback = false;
	}

	/**
	 * Sets the state on the service and its playlist, runs the position updates while playing and
	 * broadcasts STATE_CHANGED.
	 */
	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.state = newState;
		}
		// Removing first keeps at most one update chain, so entering Playing twice still gives one
		// broadcast a second.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlayerState.Playing)
		{
			handler.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The item goes as a Parcelable; with no track, it is AudioItem.empty().
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcaster.sendBroadcast(intent);
	}

	private Intent newBroadcast(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		prepared = true;
		// A startPosition of 0 means the track starts at its beginning, so no seek is needed.
		if (startPosition > 0)
		{
			player.seekTo(startPosition);
		}
		// A pause that came while preparing keeps the track paused.
		if (state == PlayerState.Preparing)
		{
			player.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		// TRACK_ENDED lets the playlist apply its repeat and shuffle rules; a false result ends
		// playback.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			playTrack(playlist.getCurrentIndex(), 0, null);
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Gets the player ready ahead of a PLAY: with create, the MediaPlayer is made now when there
	 * is none.
	 */
	public void prepare(boolean create)
	{
		// With create false, or with a player already made, nothing happens.
		if (create && mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
	}

	/**
	 * Moves the track to ms. Before the track is prepared, it becomes the start position.
	 */
	public void seekTo(int ms)
	{
		if (prepared)
		{
			mediaPlayer.seekTo(ms);
		}
		else
		{
			// Stored until onPrepared, which seeks to it.
			startPosition = ms;
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		followPlaylist();
	}

	/**
	 * Tells the service that its playlist's contents changed, so it finds its track there again.
	 */
	public void setPlaylistChanged(boolean changed)
	{
		if (changed)
		{
			followPlaylist();
		}
	}

	/**
	 * Gives the playlist the service's state and finds the current track in it: at
	 * currentTrackIndex when still there, else by uri (-1 when the playlist does not hold it). The
	 * track found is the playlist's current one.
	 */
	private void followPlaylist()
	{
		if (playlist == null)
		{
			return;
		}
		playlist.state = state;
		if (hasTrack())
		{
			// Example: the track was at index 3 and the new list has it at 1, so currentTrackIndex
			// becomes 1. If the list lacks it, the index becomes -1.
			if (!AudioItem.sameTrack(playlist.getItem(currentTrackIndex), currentItem))
			{
				currentTrackIndex = playlist.indexOf(currentItem.uri);
			}
			playlist.setCurrentIndex(currentTrackIndex);
		}
	}

	/**
	 * Never null: AudioItem.empty() when there is no track.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * In ms. Before the track is prepared, the item's own duration.
	 */
	public int getDuration()
	{
		// duration is in seconds, so an item of 180 gives 180000 ms.
		return prepared ? mediaPlayer.getDuration() : currentItem.duration * 1000;
	}

	/**
	 * In ms, -1 when unknown (no prepared track).
	 */
	public int getPosition()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	public PlayerState getState()
	{
		return state;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL when there is no playlist.
		return playlist != null ? playlist.playOrder : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * The requested title, else the item's title, else its uri; R.string.no_track without a track.
	 */
	public String getTrackTitle()
	{
		return hasTrack() ? trackTitle : getString(R.string.no_track);
	}

	/**
	 * True from PLAY until STOP, the end of the playlist or an error.
	 */
	public boolean hasTrack()
	{
		// Compared by reference to the shared empty item, which stop puts back.
		return currentItem != AudioItem.empty();
	}

	/**
	 * The track plays from the audio cache's file.
	 */
	public boolean isCachedPlayback()
	{
		return cachedPlayback;
	}

	/**
	 * The track plays from a remote uri.
	 */
	public boolean isRemotePlayback()
	{
		return remotePlayback;
	}

	/**
	 * The track is prepared, so position and duration are known.
	 */
	public boolean isReady()
	{
		return prepared;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	/**
	 * Idle: nothing is preparing, playing or paused, so a new track may start.
	 */
	public boolean isStarting()
	{
		return state == PlayerState.Stopped;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
