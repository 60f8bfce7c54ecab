/*
 * Shows one podcast episode from a playlist and controls its playback and offline copy through two
 * bound services: AudioService plays audio and AudioCacheService handles downloads, cache status
 * and saved positions. onStart binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, so every service reference is usable only
 * between those two calls. trackIndex picks the shown episode and showTrack redraws the screen for
 * it. Many receiver branches compare a broadcast URI with getCurrentFileUrl and ignore events for
 * other episodes. Download and delete call AudioCacheService directly when it is bound and fall
 * back to started-service intents otherwise, while play, pause and stop reach AudioService as
 * intents.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32596_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate finds, in the activity_000_classes array, the position whose
	 * package-qualified name equals the podcast list class. showTrack passes it to
	 * ActivityTitles.forIndex.
	 */
	int activityIndex = -1;	
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Holds the visibility the blink task applies on its next run, then the task flips it.
	 */
	private boolean statusBlinkVisible;
	private TextView timeCurrentText;
	private TextView statusText;
	/**
	 * Created in the constructor; startBlinking and stopBlinking use its running flag so the task
	 * is never posted twice.
	 */
	private BlinkTimer blinkTimer;
	private int toolbarColor;
	private boolean showShareOption = false;
	/**
	 * Starts as STREAM, and onStart replaces it with the stored preference each time. The play
	 * button and the context "play" entry use it, while the "stream" entry always passes STREAM.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Static and false until set; the download entries in both the context menu and the options
	 * menu appear only while it is true.
	 */
	private static boolean downloadEnabled;
	/**
	 * Posts the delayed status refresh that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * True only after the connection delivered a live service. serviceBindPending is true from the
	 * bindService call until onStop, so onStop can unbind even before the connection arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	private AudioService audioService;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Tint for the play and pause icons and for the text views; applyToolbarColor replaces it.
	 */
	private int accentColorValue = 0xDFFFFFFF;
	private Playlist playlist;
	/**
	 * -1 while no episode is shown. showTrack sets it only for an index that names an item, and
	 * onCreate restores it from the saved bundle.
	 */
	private int trackIndex = -1;
	/**
	 * Set when onStart starts and binds the cache service, so a repeated onStart before the
	 * connection arrives does not start it again; onStop clears it.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeTotalText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Kept as fields so updatePlayButtons can swap the listener on buttonsView between these two
	 * instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Links this screen's playlist with the one the service holds, in one of three ways: hand this
	 * playlist to an empty service, share the service's instance when both are the same, or
	 * replace the service's list when the service is idle.
	 */
	private ServiceConnection audioConnection = new ServiceConnection ()
	{
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// The binder holds a reference that may return null; in that case the connection is
			// ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();
			if (audioService == null)
				return;
			
			serviceBound = true;
			updateSeekBarProgress ();
			if (playlist != null)
			{
				// With an empty service playlist the service takes this one. When both are the
				// same, this screen switches to the service's instance so the current index is
				// shared. A different list is replaced only while the service is not Preparing,
				// Playing or Paused. Otherwise the service keeps its own list and this screen
				// keeps this one.
				Playlist servicePlaylist = audioService.getPlaylist ();
				if ((servicePlaylist == null) || (servicePlaylist.size () == 0))
				{
					audioService.setPlaylist (playlist);
					// 2 = podcast player
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs (servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else if ((servicePlaylist.state != AudioService.PlayerState.Preparing) && 
						 (servicePlaylist.state != AudioService.PlayerState.Playing) && 
						 (servicePlaylist.state != AudioService.PlayerState.Paused))
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so onPrepareOptionsMenu can now check the
				// goto-current-track item against the bound service.
				supportInvalidateOptionsMenu ();
				if (audioService != null)
				{
					// Blinking is not kept across binds, so it restarts here when the shown track
					// is the paused current item of the shared playlist.
					if (playlist.getCurrentIndex () == trackIndex)
					{
						if (audioService.state == AudioService.PlayerState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem ();
							if ((currentItem != null) && (currentItem.isSameAs (audioService.getCurrentItem ())))
								startBlinking ();
						}
					}
				}
			}
			else
			{
				// Without its own playlist, the screen adopts the service's list only if that list
				// is non-empty, the player type is 2, and either the list's activity class name
				// equals this class or this class name contains its suffix.
				Playlist currentPlaylist = audioService.getPlaylist ();
				if ((currentPlaylist != null) && (currentPlaylist.size () > 0) && 
					(audioService.getPlayerType () == 2))
				{
					String currentClassName = Podcast32596_Episode.this.getClass ().getName ();
					String activityClassName = currentPlaylist.activityClassName;
					if ((currentClassName.equals (activityClassName)) || 
					    (currentClassName.contains (currentPlaylist.classSuffix)))
					{
						// Adopt the playlist already loaded in the service when it belongs to this activity
						playlist = currentPlaylist;
						showTrack (playlist.getCurrentIndex ());
					}
				}
			}
		}

		// Clears the service reference but leaves serviceBindPending set, so onStop still calls
		// unbindService.
		public final void onServiceDisconnected (ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// Unlike the audio connection, cacheServiceBound is set before the null check on the
			// reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				// onStart runs the same load-then-merge pair when the service is already bound,
				// and the LOADED receiver refreshes the menus when either of these two file names
				// comes back.
				audioCacheService.loadCache ("audio_cache.dat");
				audioCacheService.mergeCache ("Podcast32596_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem (trackIndex);
					if (item != null)
					{
						updateCacheState (item.uri);
						// The saved position is restored only when the service is not on this
						// track; when it is, the live position shown by updateSeekBarProgress
						// takes precedence.
						boolean isCurrentTrack = false;
						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist ();
							isCurrentTrack = playlist.isSameAs (currentPlaylist) && 
							                 audioService.currentTrackIndex == trackIndex;
						}
						if (!isCurrentTrack)
							restoreCachedProgress (item.uri);
					}
					// Cache status is only known now, so the download, cancel and delete items are
					// recomputed.
					updateMenuItems ();
				}				
			}
		}
		
		public final void onServiceDisconnected (ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	public Podcast32596_Episode ()
	{
		super ();
		// Each run flips timeCurrentText between visible and invisible, which produces the paused
		// blink; startBlinking posts it through the timer's handler.
		blinkTimer = new BlinkTimer (new Runnable()
		{
			public void run ()
			{
				if (timeCurrentText != null)
				{
					timeCurrentText.setVisibility (statusBlinkVisible ? View.VISIBLE :
					                               View.INVISIBLE);
					// For example, a first run with the flag false hides the text and sets the
					// flag to true, so the next run shows the text again.
					statusBlinkVisible ^= true;
				}
			}			
		});
	}
	
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Podcast32596_activity_title);
	}

	protected String getActivityTypeForAnalytics ()
	{
		return "Podcast Episode";
	}

	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	/**
	 * The same array onCreate searches to find activityIndex.
	 */
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	protected boolean isDetailActivity ()
	{
		return true;
	}

	protected boolean isParentReachable ()
	{
		return navigationHelper.isParentReachable (this, "material");
	}

	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	public void onBackPressed ()
	{
		// finish runs before super, so the screen closes even when the parent class would handle
		// back in some other way.
		finish ();
		super.onBackPressed ();
	}

	/**
	 * Handles the numeric ids 11 to 19 that onCreateContextMenu adds; these are plain constants,
	 * not resource ids, so every case here must match the value used there.
	 */
	public boolean onContextItemSelected (MenuItem item)
	{
		Intent intent;
		int selectedItemId = item.getItemId ();
		switch (selectedItemId)
		{
		case 15: // play
			{
				// The play entry follows the stored playback mode, so it may stream or download,
				// while the stream entry below always streams.
				playTrack (playbackMode);
				getActivityTitleForAnalytics ();
				break;
			}
			
		case 14: // stream
			{
				playTrack (PlaybackMode.STREAM);
				getActivityTitleForAnalytics ();
				break;
			}
			
		case 12: // download
			{
				// Passing false matches the AUTOPLAY extra of the fallback intent: the file is
				// only downloaded.
				if (audioCacheService != null)
					audioCacheService.downloadFile (getCurrentFileUrl (), false);
				else
				{
					// If for any reason the binding is not complete,
					// perform a direct call to start the service
	    			Intent downloadIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD", null,
	                                                    getApplicationContext (), AudioCacheService.class);
	    			downloadIntent.putExtra 
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", 
	    				getCurrentFileUrl ()
	    			);
	    			downloadIntent.putExtra 
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", 
	    				false
	    			);
    				startService (downloadIntent);
				}
				break;
			}
			
		case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					if (audioItem != null)
					{
						// Create simple intent with the actual action for the downloaded file
						int requestId = IdGenerator.next ();
						PendingIntent autoplayIntent = Podcast32596.createPlayPendingIntent
						(
				 			this,
				 			playlist, 
				 			trackIndex, 
				 			audioItem.title, 
				 			requestId
						);
	 
						// The true argument asks for autoplay, matching the AUTOPLAY extra of the
						// fallback intent, and autoplayIntent is what runs once the download
						// completes.
						if (audioCacheService != null)
							audioCacheService.startDownload (getCurrentFileUrl (), false, true, autoplayIntent);
						else
						{
							// If for any reason the binding is not complete,
							// perform a direct call to start the service
			    			Intent downloadIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD", null,
			                                                    getApplicationContext (), AudioCacheService.class);
			    			downloadIntent.putExtra 
			    			(
			    				"com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI",
			    				getCurrentFileUrl ()
			    			);
			    			downloadIntent.putExtra
			    			(
			    				"com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY",
			    				true
			    			);
					    	downloadIntent.putExtra
					    	(
					    		"com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT",
					    		autoplayIntent
					    	);
		    				startService (downloadIntent);
						}
						getActivityTitleForAnalytics ();
					}
				}
				break;
			}
			
		case 13: // cancel download
			{
				// There is no intent fallback here, so a cancel issued before the cache service is
				// bound has no effect.
				if (audioCacheService != null)
					audioCacheService.cancelDownload (getCurrentFileUrl ());
				break;
			}
			
		case 16: // pause
			{
				// Pauses only when the service is on this playlist and on the shown track;
				// pausePlayback checks the same thing again.
				if (isCurrentTrackActive ())
					pausePlayback ();
				break;
			}
			
		case 17: // stop
			{
				// Stop needs only the same playlist, not the same track, so it also stops another
				// episode of this podcast.
				if (isPlaylistActive ())
				{
					intent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.STOP", null,
				                         getApplicationContext (), AudioService.class);
					startService (intent);
				}
				break;
			}
			
		case 18: // rewind
			{
				if (isPlaylistActive ())
				{
					// The service seeks to 0 on whatever track it is on. The saved progress reset
					// is for the playlist's current item, and the seek bar is zeroed only when
					// that item is the shown track.
					audioService.seekTo (0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem ();
						if (currentItem != null)
							audioCacheService.setProgress (currentItem.uri, 0);
					}
					if ((getSeekBar () != null) && (isCurrentTrackActive ()))
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				break;
			}
			
		case 19: // delete
			{
				// Deletes the cached copy, directly or through a DELETE intent when the service is
				// not bound yet.
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile (getCurrentFileUrl ());
				else
				{
					// If for any reason the binding is not complete,
					// perform a direct call to start the service
	    			Intent deleteIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DELETE", null,
	                                                  getApplicationContext (), AudioCacheService.class);
	    			deleteIntent.putExtra 
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI",
	    				getCurrentFileUrl ()
	    			);
    				startService (deleteIntent);
				}
				break;
			}
			
		default:
			{
				// Ids not listed above go to the parent; handled entries return true.
				return super.onContextItemSelected (item);
			}
		}
		return true;
	}

	public void onCreate (Bundle savedInstanceState)
	{
		// The layout is set through the overridden setContentView hook, which the parent
		// presumably calls, so the views looked up below must exist once super returns.
		super.onCreate (savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		setToolbarTitle (R.string.Podcast32596_activity_title);
		ViewStub controlsStub = findViewById (R.id.music_controls);
		if (controlsStub != null)
		{
			// The music_controls stub is filled with episode_controls. NO_ID as the inflated id
			// lets the inflated root keep the id given in its own layout.
			controlsStub.setLayoutResource (R.layout.episode_controls);
			controlsStub.setInflatedId (View.NO_ID);
			View inflated = controlsStub.inflate ();
			if (inflated == null)
				controlsStub.setVisibility (View.GONE);
		}
		// Each button is looked up only if still null, and registering it lets a long press open
		// the context menu built by onCreateContextMenu.
		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener (playClickListener);
			registerForContextMenu (playButton);
		}
		
		if (pauseButton == null)
			pauseButton = findViewById (R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (pauseClickListener);
			registerForContextMenu (pauseButton);
		}
	
		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu (buttonsView);
		
		// The outer loop runs once over a one-entry array, and the label lets a match leave both
		// loops at once. For example, with "Podcast32596" at position 3 of the array,
		// activityIndex becomes 3.
		if (activityIndex == -1)
		{
			int[] arrayIds = new int[]{R.array.activity_000_classes};
INDEX_LOOP:
			for (int i = 0; i <= 0; i++)
			{
				int arrayId = arrayIds [i];
				String[] classNames = getResources().getStringArray (arrayId);
				String packagePrefix = getPackageName () + ".";
				for (int index = 0, len = classNames.length; index < len; index++)
				{
					String className = classNames [index];
					String fullClassName = packagePrefix + className;
					if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596".equals (fullClassName))
					{
						activityIndex = index;
						break INDEX_LOOP;
					}
				}
			}
		}
		if (savedInstanceState != null)
		{
			// The saved index is applied right away only if a playlist already exists; otherwise
			// onStart, which runs next, shows it because trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt ("Track");
			if ((playlist != null) && (trackIndex != -1))
				showTrack (trackIndex);
		}
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent ();
				if (intent != null)
				{
					// This local shadows the field. showTrack sets the field only if the playlist
					// has an item at that index.
					int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
					playlist = Podcast32596_PlaylistManager.getCurrentPlaylist ();
					showTrack (trackIndex);
				}
			}
		}
		AdManager.loadContentAd (this, findViewById (R.id.contentAdLayout));
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		// -1 is 0xFFFFFFFF, so applyToolbarColor takes its theme branch and derives the accent
		// color from the toolbar theme.
		applyToolbarColor (-1);		
	}

	/**
	 * Adds an entry only when the id is not in the menu yet, so the parent's entries or a second
	 * pass never produce duplicates.
	 */
	private static void addContextMenuItem (ContextMenu menu, int id, int title)
	{
		if (menu.findItem (id) == null)
			menu.add (Menu.NONE, id, Menu.NONE, title);
	}

	/**
	 * Beyond the header title, entries are added only when the cache service is bound and a
	 * playlist is set. The first branch covers downloadable episodes not in the cache; the other
	 * branch covers cached or non-downloadable ones.
	 */
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle (R.string.audio_context_menu_title);
		if (audioCacheService != null)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem (trackIndex);
				if ((item != null) && (item.isDownloadable ()) && (!audioCacheService.isCached (getCurrentFileUrl ())))
				{
					// Both download entries also need canStartDownload, so they disappear while
					// the file is queued, downloading, downloaded or playing.
					if (downloadEnabled)
					{
						if (canStartDownload (getCurrentFileUrl ()))
						{
							addContextMenuItem (menu, 11, R.string.audio_context_menu_download_and_play);
							addContextMenuItem (menu, 12, R.string.audio_context_menu_download);
						}
					}
					
					if (isQueuedOrDownloading (getCurrentFileUrl ()))
						addContextMenuItem (menu, 13, R.string.audio_context_menu_cancel_download);
					
					boolean canStream = false;
					String uri = getCurrentFileUrl ();
					if (audioCacheService != null)
					{
						CacheItem.CacheItemStatus cacheItemStatus = audioCacheService.getStatus (uri);
						// Stream is offered only when the cache reports none of the five listed
						// statuses for this URI, such as NONE or CANCELLED.
						if ((cacheItemStatus != CacheItem.CacheItemStatus.STREAMING) && 
							(cacheItemStatus != CacheItem.CacheItemStatus.DOWNLOADING) && 
							(cacheItemStatus != CacheItem.CacheItemStatus.DOWNLOADED) && 
							(cacheItemStatus != CacheItem.CacheItemStatus.PLAYING) && 
							(cacheItemStatus != CacheItem.CacheItemStatus.PAUSED))
							canStream = true;
					}
					if (canStream)
		        		addContextMenuItem (menu, 14, R.string.audio_context_menu_stream);
					
					if (isCurrentTrackActive ())
					{
						if (audioService.isPlaying ())
							addContextMenuItem (menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive ())
					{
						if ((audioService.isPlaying ()) || (audioService.isPaused ()))
							addContextMenuItem (menu, 17, R.string.audio_context_menu_stop);
					}						
				}
				else
				{
					// Play is offered unless the service is already playing the shown track. Pause
					// needs it playing, and stop needs it playing or paused.
					if (audioService != null)
					{
						if ((!isCurrentTrackActive ()) || (!audioService.isPlaying ()))
							addContextMenuItem (menu, 15, R.string.audio_context_menu_play);
						
						if (isCurrentTrackActive ())
						{
							if (audioService.isPlaying ())
								addContextMenuItem (menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive ())
						{
							if ((audioService.isPlaying ()) || (audioService.isPaused ()))
								addContextMenuItem (menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// Here audioService is null, so isCurrentTrackActive is false and the
						// negation short-circuits before isPlaying; play is always added in this
						// case.
						if ((!isCurrentTrackActive ()) || (!audioService.isPlaying ()))
							addContextMenuItem (menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears in both branches once the bar shows a position above 0.
				if ((seekBar != null) && (seekBar.getProgress () > 0))
	  				addContextMenuItem (menu, 18, R.string.audio_context_menu_rewind);
				
				// Delete appears whenever the current URI is cached, whichever branch ran above.
				if (audioCacheService.isCached (getCurrentFileUrl ()))
	  				addContextMenuItem (menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater ();
		menuInflater.inflate (R.menu.podcast_episode_options_menu, menu);
		
		// These references let onPrepareOptionsMenu, updateMenuItems and updateGotoItem toggle
		// visibility later without looking the items up again.
		gotoCurrentTrackItem = menu.findItem (R.id.goto_current_track);
		downloadItem = menu.findItem (R.id.download);
		cancelDownloadItem = menu.findItem (R.id.cancel_download);
		deleteItem = menu.findItem (R.id.delete);
		
		// While showShareOption is false, the share item is removed from the inflated menu.
		if (showShareOption)
		{
	    	MenuItem share = menu.findItem (R.id.share);
	    	if (share != null)
	    	{
				share.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (share != null)
		    	{
					share.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon (R.drawable.ic_share_black_24dp);
		    	}
	    	}
		}
		else
			menu.removeItem (R.id.share);
		
		return super.onCreateOptionsMenu (menuInflater, menu, true);
	}

	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		// The content ad is loaded again into the same container that onCreate used.
		AdManager.loadContentAd (this, findViewById (R.id.contentAdLayout));
	}

	protected void onDestroy ()
	{
		super.onDestroy ();
	}

	protected void onNewIntent (Intent intent)
	{
		// setIntent makes later getIntent calls, such as the one in onStart, see this intent. The
		// playlist is swapped only when the manager has one, and the track changes only when the
		// intent names an index.
		if (intent != null)
		{
			setIntent (intent);
			Playlist newPlaylist = Podcast32596_PlaylistManager.getCurrentPlaylist ();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack (trackIndex);
		}
	}

	public boolean onOptionsItemSelected (MenuItem item)
	{
		Intent intent = null;
		int itemId = item.getItemId ();
		// Share and preferences break out of the switch to start their intent at the end; every
		// other handled item returns true directly.
		switch (itemId)
		{
		case R.id.goto_current_track:
			{
				// Jumps to the track the playlist marks as current. A toast appears when no track
				// is current or when no playlist is loaded.
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex ();
					if (currentTrackIndex != -1)
					{
						showTrack (currentTrackIndex);
					}
					else
					{
						Toast toast = Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show ();
					}
				}
				else
				{
					Toast toast = Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show ();
				}
				return true;
			}
			
		case R.id.download:
			{
				// Same as the context download entry: a plain download without autoplay.
				if (audioCacheService != null)
					audioCacheService.downloadFile (getCurrentFileUrl (), false);
				else
				{
					// If for any reason the binding is not complete,
					// perform a direct call to start the service
	    			Intent downloadIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD", null,
	                                                    getApplicationContext (), AudioCacheService.class);
	    			downloadIntent.putExtra 
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", 
	    				getCurrentFileUrl ()
	    			);
	    			downloadIntent.putExtra
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", 
	    				false
	    			);
    				startService (downloadIntent);
				}
				return true;
			}
			
		case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload (getCurrentFileUrl ());
				return true;
			}
			
		case R.id.delete:
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile (getCurrentFileUrl ());
				else
				{
					// If for any reason the binding is not complete,
					// perform a direct call to start the service
	    			Intent deleteIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DELETE", null,
	                                                  getApplicationContext (), AudioCacheService.class);
	    			deleteIntent.putExtra 
	    			(
	    				"com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI",
	    				getCurrentFileUrl ()
	    			);
					startService (deleteIntent);
				}
				return true;
			}
			
		case R.id.stop:
			{
				if (isPlaylistActive ())
				{
					intent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.STOP", null,
				                         getApplicationContext (), AudioService.class);
					startService (intent);
				}
				return true;
			}
			
		case R.id.rewind:
			{
				if (isPlaylistActive ())
				{
					audioService.seekTo (0);
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem ();
						if (currentItem != null)
							audioCacheService.setProgress (currentItem.uri, 0);
					}
					if ((getSeekBar () != null) && (isCurrentTrackActive ()))
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				return true;
			}
			
		case R.id.share:
			{
				// The subject stays empty when the playlist has no item at trackIndex, and falls
				// back to the activity title only when there is no playlist.
				String shareSubject = "";
				String title = getTitle ().toString ();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					if (audioItem != null)
					{
						String artistName = audioItem.artist;
						String albumName = audioItem.album;
						String publicationDate = audioItem.lastModified;
						// Add some artist / album / publication date info
						String itemTitle = audioItem.title;
						boolean hasArtist = ((artistName != null) && (artistName.length () > 0));
						boolean hasAlbum = ((albumName != null) && (albumName.length () > 0));
						boolean hasDate = ((publicationDate != null) && (publicationDate.length () > 0));
						// Builds "title (artist, album, date) uri" from the parts that are
						// present. For example, with title "Ep 5", artist "A", no album and a
						// parseable date, the text becomes "Ep 5 (A, " followed by the abbreviated
						// date, then ") " and the URI.
						if (hasArtist || hasAlbum || hasDate)
						{
							itemTitle += " (";
                			if (hasArtist)
                			{
								itemTitle += artistName;
								if (hasAlbum)
									itemTitle += ", " + albumName;
								if (hasDate)
								{
									// An unparseable date is left out, and the comma before it is
									// added only together with the date.
									Date date = DateParser.parse (publicationDate);
									if (date != null)
									itemTitle += ", " + DateUtils.formatDateTime (this, date.getTime (), 
							                                                      DateUtils.FORMAT_ABBREV_ALL | 
							                                                      DateUtils.FORMAT_SHOW_DATE);
								}
                			}
                			else if (hasAlbum)
                			{
								itemTitle += albumName;
								if (hasDate)
								{
									Date date = DateParser.parse (publicationDate);
									if (date != null)
									itemTitle += ", " + DateUtils.formatDateTime (this, date.getTime (), 
							                                                      DateUtils.FORMAT_ABBREV_ALL | 
							                                                      DateUtils.FORMAT_SHOW_DATE);
								}
                			}
        					else if (hasDate)
        					{
								Date date = DateParser.parse (publicationDate);
								if (date != null)
        						itemTitle += DateUtils.formatDateTime (this, date.getTime (), 
        								                               DateUtils.FORMAT_ABBREV_ALL | 
        								                               DateUtils.FORMAT_SHOW_DATE);
        					}
       						itemTitle += ")";
						}
	        			itemTitle += " ";
	        			itemTitle += audioItem.uri;
	        			shareSubject = itemTitle;
					}
				}
				else
					shareSubject = title;
				
				// Sent as plain text, formatted through the listening_to string with the subject
				// as its argument.
				intent = new Intent (Intent.ACTION_SEND);
				intent.setType ("text/plain");
				intent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, shareSubject));
				break;
			}
		
		case R.id.preferences:
			{
				intent = new Intent (this, PodcastPreferences.class);
				break;
			}
			
		default:
			{
				return super.onOptionsItemSelected (item);
			}
		}
		// intent is non-null here because only share and preferences reach this point, and both
		// assign it.
		startActivity (intent);
		return true;
	}

	protected void onPause ()
	{
		super.onPause ();
	}

	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			// The goto item shows only when the service plays this same playlist, a current track
			// is known, and it is not the shown one.
			if ((playlist == null) || (audioService == null))
				gotoCurrentTrackItem.setVisible (false);
			else
			{
				boolean isPlayingPlaylist = playlist.isSameAs (audioService.getPlaylist ());
				int currentTrackIndex = playlist.getCurrentIndex ();
				gotoCurrentTrackItem.setVisible (isPlayingPlaylist && 
				                                (currentTrackIndex != -1) && 
				                                (currentTrackIndex != trackIndex));
			}
		}
		
		// All three download items require downloadEnabled, a bound cache service and a playlist;
		// otherwise they are hidden.
		if ((downloadEnabled) && (audioCacheService != null) && (playlist != null))
		{
			String fileUrl = getCurrentFileUrl ();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem (trackIndex);
			// Download and cancel apply only to a downloadable item not yet in the cache. Download
			// also needs canStartDownload, and cancel needs a queued or downloading status.
			if ((item != null) && (item.isDownloadable ()))
				if (!audioCacheService.isCached (fileUrl))
					isDownloadable = true;
			if (downloadItem != null)
				downloadItem.setVisible (isDownloadable && (canStartDownload (fileUrl)));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (isDownloadable && (isQueuedOrDownloading (fileUrl)));
			if (deleteItem != null)
				deleteItem.setVisible ((item != null) && (item.isDownloadable ()) && (audioCacheService.isCached (getCurrentFileUrl ())));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible (false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible (false);
			if (deleteItem != null)
				deleteItem.setVisible (false);
		}

		return super.onPrepareOptionsMenu (menu);
	}

	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	protected void onResume ()
	{
		super.onResume ();
	}

	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		
		// Read back under the same "Track" key in onCreate.
		outState.putInt ("Track", trackIndex);
	}

	protected void onStart ()
	{
		super.onStart ();
		// Takes the manager's current playlist only when none is set yet, so a playlist adopted
		// from the service is kept.
		if (playlist == null)
			playlist = Podcast32596_PlaylistManager.getCurrentPlaylist ();

		if (playlist != null)
		{
			int trackIndex;
			// A saved or previously shown index wins over the intent's TRACK_INDEX extra.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack (trackIndex);
			}
			else
			{
				Intent intent = getIntent ();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack (trackIndex);
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when the user
		// returns here.
		playbackMode = PodcastPreferences.getDefaultPlayMode (this);
				
		// serviceBindPending stops a second bindService while the first connection is still on its
		// way. onStop clears it and unbinds, whether or not the connection has arrived.
		if ((!serviceBound) && (!serviceBindPending))
		{
			serviceBindPending = true;
			Intent startIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.START", null,
                    getApplicationContext (), AudioService.class);
			// Player type 2 goes with the bind intent, matching the value the connection and
			// playTrack assign to the service.
			startIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
            bindService 
            (
            	startIntent, 
            	audioConnection, 
            	Context.BIND_AUTO_CREATE
            );
		}
		
		if ((!cacheServiceBound) && (!cacheServiceStarted))
		{
			cacheServiceStarted = true;
			Intent startIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.START", null,
					                         getApplicationContext (), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds, which lets downloads continue.
			startService (startIntent);
            bindService 
            (
            	startIntent, 
            	cacheConnection, 
            	Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
		}
		else if ((cacheServiceBound) && (audioCacheService != null))
		{
			// When still bound, the cache files are reloaded and merged the same way the
			// connection does.
			audioCacheService.loadCache ("audio_cache.dat");
			audioCacheService.mergeCache ("Podcast32596_cache.dat");
		}
		
		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field, so every start registers it exactly once.
		if (audioServiceReceiver == null)
		{
			// Construct our filter
			IntentFilter audioServiceReceiverFilter = new IntentFilter ("com.ixronia.alroqia_char3iya_mp3.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver (audioServiceReceiver, audioServiceReceiverFilter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			// Construct our filter
			IntentFilter fileDownloaderReceiverFilter = new IntentFilter ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.PROGRESS");
			fileDownloaderReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.ERROR");
			fileDownloaderReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver ();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver (fileDownloaderReceiver, fileDownloaderReceiverFilter);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			// Construct our filter
			IntentFilter audioCacheServiceReceiverFilter = new IntentFilter ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DELETED");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.CANCELLED");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.LOADED");
			audioCacheServiceReceiverFilter.addAction ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver ();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver (audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
		}
		// The service may not be bound yet, in which case this only looks up the seek bar; the
		// audio connection calls the method again once bound.
		updateSeekBarProgress ();		
	}

	protected void onStop ()
	{
		// The cache is saved first, while audioCacheService still holds the bound service that is
		// cleared below.
		super.onStop ();
		
		// Save the audio cache
		AudioCacheService.requestSave (this, audioCacheService);
		
		// Unbinds when bound or still pending, so a bind that never connected is also released.
		if ((serviceBound) || (serviceBindPending))
		{
			unbindService (audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		if ((cacheServiceBound) || (cacheServiceStarted))
		{
			unbindService (cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping these views makes the next lookup find them again. progressUpdater checks
		// seekBar for null, so its once-a-second repost stops here.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Receives playback broadcasts from the audio service and mirrors its state, position and
	 * track changes on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			// The state applies only when the player type is 2, the shown track is the playlist's
			// current index, and the broadcast item matches that current item. Anything else
			// resets the bar and buttons to idle. valueOf throws if STATE is not a PlayerState
			// name.
			if ("com.ixronia.alroqia_char3iya_mp3.broadcast.STATE_CHANGED".equals (action))
			{
				String stateValue = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.STATE");
				int playerType = intent.getIntExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra ("com.ixronia.alroqia_char3iya_mp3.extra.CURRENT_ITEM");
				// Buttons state changed
				if ((playerType == 2) && 
					(playlist != null) && (audioItem != null) && 
					(playlist.getCurrentIndex () == trackIndex) && (audioItem.isSameAs (playlist.getCurrentItem ())))
				{
					AudioService.PlayerState state = AudioService.PlayerState.valueOf (stateValue);
					updatePlayButtons (state == AudioService.PlayerState.Playing);
					
					if (state == AudioService.PlayerState.Playing)
					{
						updateSeekBarProgress ();
						stopBlinking ();
						String uri = getCurrentFileUrl ();
						// With PLAYING forced, a cache status of DOWNLOADED becomes PLAYING, while
						// STREAMING stays STREAMING.
						CacheItem.CacheItemStatus cacheItemStatus = getCacheState (uri, CacheItem.CacheItemStatus.PLAYING);
						setStatusState (cacheItemStatus);
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						startBlinking ();
						setStatusState (CacheItem.CacheItemStatus.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetSeekBar ();
						stopBlinking ();
						String uri = getCurrentFileUrl ();
						// With STOPPED forced, a cache status of DOWNLOADED is kept, and NONE
						// becomes STOPPED, which setStatusState shows as empty text.
						CacheItem.CacheItemStatus cacheItemStatus = getCacheState (uri, CacheItem.CacheItemStatus.STOPPED);
						setStatusState (cacheItemStatus);
					}					
					else if (state == AudioService.PlayerState.Preparing)
					{
						stopBlinking ();
						// Show "Buffering..." while a downloadable item that is not cached is being prepared
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem (trackIndex);
							if (currentItem != null)
								if (currentItem.isDownloadable ())
								{
									if (audioCacheService == null)
										setStatusMessage (getString (R.string.buffering));
									else if (!audioCacheService.isCached (currentItem.uri))
										setStatusMessage (getString (R.string.buffering));
								}
						}
					}
					// Only the Playing state can move the playlist's current track, so the goto
					// item is rechecked then.
					if (AudioService.PlayerState.valueOf (stateValue) == AudioService.PlayerState.Playing)
						updateGotoItem ();
				}
				else
				{
					resetSeekBar ();
					updatePlayButtons (false);
					stopBlinking ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.POSITION_CHANGED".equals (action))
			{
				String file = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FILE");
				// Position updates for other files are ignored; for this file both the bar and the
				// saved progress follow the service.
				if (isCurrentFile (file))
				{
					int seekTo = intent.getIntExtra ("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_POSITION", 0);
					if (getSeekBar () != null)
					{
						seekBar.setProgress (seekTo);
						setCurrentTime (TimeFormat.formatTime (seekTo));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress (file, seekTo);
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				// Nothing to update for now playing text changes
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.TRACK_CHANGED".equals (action))
			{
				// Get the new index
				int newTrackIndex = intent.getIntExtra ("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", -1);
				// The index is not checked here; showTrack ignores an index with no item, such as
				// -1.
				if (newTrackIndex != trackIndex)
				{
					showTrack (newTrackIndex);
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.ERROR".equals (action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
					setStatusState (CacheItem.CacheItemStatus.ERROR);
			}
		}		
	}
	
	/**
	 * Receives download progress, cancel and error broadcasts and shows them for the shown
	 * episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					long progressBytes = intent.getLongExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra ("com.ixronia.alroqia_char3iya_mp3.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through the same toProgressUnits
					// conversion, so max and progress share a scale. The bar hides once progress
					// reaches the total. With an unknown total, only the byte count text is shown.
					if (totalBytes > 0)
					{
						setStatusMessage (TimeFormat.formatBytesOfTotal (context, progressBytes, totalBytes, 
						                                                 context.getString (R.string.downloading_x_of_y_bytesize)));
						int value = TimeFormat.toProgressUnits (progressBytes);
						int total = TimeFormat.toProgressUnits (totalBytes);
						if (downloadProgress == null)
							downloadProgress = findViewById (R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax (total);
							downloadProgress.setProgress (value);
							downloadProgress.setVisibility (value < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage (TimeFormat.formatBytes (context, progressBytes, 
						                  context.getString (R.string.downloading_x_bytesize)));
					}
					updateMenuItems ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					setStatusState (CacheItem.CacheItemStatus.CANCELLED);
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.ERROR".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					String errorMessage = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown; without one the
					// generic ERROR label is used.
					if ((errorMessage != null) && (errorMessage.length () > 0))
						setStatusMessage (context.getString (R.string.error_message, errorMessage));
					else
						setStatusState (CacheItem.CacheItemStatus.ERROR);
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
		}
	}
	
	/**
	 * Receives cache broadcasts for status changes, deletes, cancels, errors, loads and finished
	 * downloads, and refreshes the status text and menu items to match.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.STATUS_CHANGE".equals (action))
			{
				String file = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FILE");
				if ((file != null) && (file.length () > 0) && (file.equals (getCurrentFileUrl ())))
				{
					String value = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.STATUS");
					if (value != null)
					{
						// The STATUS extra must be the name of a CacheItem.CacheItemStatus constant, or
						// valueOf throws.
						CacheItem.CacheItemStatus cacheItemStatus = CacheItem.CacheItemStatus.valueOf (value);
						setStatusState (cacheItemStatus);
						updateMenuItems ();
					}
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DELETED".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					// The deleted message shows for 4500 ms, 4.5 seconds. The delayed task then
					// restores a status from the player first (playing or paused), otherwise from
					// the cache. If both services are gone by then, only updateMenuItems runs.
					setStatusMessage (context.getString (R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed (new Runnable ()
	                    {
	                        public void run ()
	                        {
	                			if (audioService != null)
	                			{
	                    			if (audioService.isPlaying ())
	                    				setStatusState (CacheItem.CacheItemStatus.PLAYING);
		                			else if (audioService.isPaused ())
		                				setStatusState (CacheItem.CacheItemStatus.PAUSED);
		                			else if (audioCacheService != null)
		                				setStatusState (audioCacheService.getStatus (getCurrentFileUrl ()));
	                			}
								else if (audioCacheService != null)
									setStatusState (audioCacheService.getStatus (getCurrentFileUrl ()));
	                			updateMenuItems ();
	                        }
	                    }, 4500);
					}
					Toast toast = Toast.makeText (Podcast32596_Episode.this, 
							                      context.getString (R.string.downloaded_file_deleted), 
							                      Toast.LENGTH_LONG);
					toast.show ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.CANCELLED".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					setStatusState (CacheItem.CacheItemStatus.CANCELLED);
					updateMenuItems ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					String errorMessage = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length () > 0))
						setStatusMessage (context.getString (R.string.error_message, errorMessage));
					else
						setStatusState (CacheItem.CacheItemStatus.ERROR);
					updateMenuItems ();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.LOADED".equals (action))
			{
				// Refreshes the menus when either of the two cache files loaded by the connection
				// or by onStart finishes loading.
				String fileName = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
				if (fileName != null)
				{
					if ((fileName.equals ("audio_cache.dat")) || 
				    		(fileName.equals ("Podcast32596_cache.dat")))
					{
						updateMenuItems ();
					}
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADING".equals (action))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					updateMenuItems ();
				}
			}
			else if (("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADED".equals (action)) || 
					 ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)))
			{
				String uri = intent.getStringExtra ("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if ((uri != null) && (uri.length () > 0) && 
					(uri.equals (getCurrentFileUrl ())))
				{
					// Marks the file downloaded. When the audio service is bound, its current
					// position is stored with the DOWNLOADED status; otherwise only the status is
					// stored.
					hideDownloadProgress ();
					updateMenuItems ();
					setStatusState (CacheItem.CacheItemStatus.DOWNLOADED);
					int seekPosition = -1;
					if (audioService != null)
						 seekPosition = audioService.getPosition ();
					if ((seekPosition != -1) && (audioCacheService != null) && (playlist != null))
					{
						audioCacheService.setProgressAndStatus (uri, seekPosition, CacheItem.CacheItemStatus.DOWNLOADED);
					}
					else if ((audioCacheService != null) && (playlist != null))
					{
						audioCacheService.setStatus (uri, CacheItem.CacheItemStatus.DOWNLOADED);
					}
				}
			}
		}
	}

	/**
	 * Kept as one instance so updatePlayButtons can point buttonsView at it.
	 */
	private final class PauseClickListener
	implements View.OnClickListener
	{
		public final void onClick (View v)
		{
			pausePlayback ();
		}
	}

	private final class PlayClickListener
	implements View.OnClickListener
	{
		public final void onClick (View v)
		{
			// Plays using the mode read from preferences in onStart.
			playTrack (playbackMode);
			getActivityTitleForAnalytics ();
		}
	}
	
	protected void onToolbarSwatchReady (int paletteColor, int textColor)
	{
		// -1 means no palette color. The controls and header backgrounds are tinted only for a
		// real color, while the text color is always passed on.
		if (paletteColor != -1)
		{
			toolbarColor = paletteColor;
			LinearLayout controlsLayout = findViewById (R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor (toolbarColor);
			LinearLayout playerHeaderLayout = findViewById (R.id.episode_header);
			if (playerHeaderLayout != null)
				playerHeaderLayout.setBackgroundColor (toolbarColor);
		}
		applyToolbarColor (textColor);		
	}

	protected void setContentView ()
	{
		setContentView (R.layout.audio_episode_main);
	}

	/**
	 * The cache's status wins. forcedState is used when the cache is unbound or reports NONE, and
	 * PLAYING, the player's state, also wins over any status but STREAMING.
	 */
	private CacheItem.CacheItemStatus getCacheState (String uri, CacheItem.CacheItemStatus forcedState)
	{
		CacheItem.CacheItemStatus cacheItemStatus = CacheItem.CacheItemStatus.NONE;
		if (audioCacheService != null)
			cacheItemStatus = audioCacheService.getStatus (uri);
		// For example, forcing STOPPED over a cache status of DOWNLOADED returns DOWNLOADED.
		if ((cacheItemStatus == CacheItem.CacheItemStatus.NONE) || 
			((forcedState == CacheItem.CacheItemStatus.PLAYING) && (cacheItemStatus != CacheItem.CacheItemStatus.STREAMING)))
			cacheItemStatus = forcedState;
		return cacheItemStatus;
	}

	private SeekBar getSeekBar ()
	{
		// Found once and cached; onStop clears the field so the next call finds the view again.
		if (seekBar == null)
			seekBar = findViewById (R.id.seekbar);
		return seekBar;
	}

	private void applyToolbarColor (int color)
	{
		// Only 0xFFFFFFFF, the int -1, triggers the theme lookup. If the toolbar_theme attribute
		// resolves to 0, accentColorValue keeps its previous value.
		if (color == 0xFFFFFFFF)
		{
			int theme = ThemeUtils.resolveAttribute (Podcast32596_Episode.this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getThemeColor (ThemeUtils.getThemeResource (Podcast32596_Episode.this, theme));
				accentColorValue = color;
			}
		}
		else
			accentColorValue = color;
		ImageView imageView = findViewById (R.id.play);
		if (imageView != null)
			imageView.setColorFilter (accentColorValue, PorterDuff.Mode.SRC_IN);
		imageView = findViewById (R.id.pause);
		if (imageView != null)
			imageView.setColorFilter (accentColorValue, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById (R.id.time_current);
		if (textView != null)
			textView.setTextColor (accentColorValue);
		textView = findViewById (R.id.status_text);
		if (textView != null)
			textView.setTextColor (accentColorValue);
		textView = findViewById (R.id.time_total);
		if (textView != null)
			textView.setTextColor (accentColorValue);
		textView = findViewById (R.id.track_text);
		if (textView != null)
			textView.setTextColor (accentColorValue);
		textView = findViewById (R.id.date_text);
		if (textView != null)
			textView.setTextColor (accentColorValue);
	}

	private void setStatusState (CacheItem.CacheItemStatus cacheItemStatus)
	{
		if (statusText == null)
			statusText = findViewById (R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the text; every other status shows its own label.
			if ((cacheItemStatus == CacheItem.CacheItemStatus.STOPPED) || 
				(cacheItemStatus == CacheItem.CacheItemStatus.READY))
				statusText.setText ("");
			else
				statusText.setText (cacheItemStatus.getLabel (this));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Receivers require a non-empty
	 * broadcast URI, so this fallback never matches one.
	 */
	private String getCurrentFileUrl ()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private boolean isCurrentFile (String uri)
	{
		return (uri != null) && (uri.length () > 0) && (uri.equals (getCurrentFileUrl ()));
	}
	
	/**
	 * Same playlist and same track index as the service; isPlaylistActive checks only the
	 * playlist.
	 */
	private boolean isCurrentTrackActive ()
	{
		return (audioService != null) && 
			   (playlist != null) && 
		   	   (playlist.isSameAs (audioService.getPlaylist ())) && 
		   	   (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isPlaylistActive ()
	{
		return (audioService != null) && 
			   (playlist != null) && 
		   	   (playlist.isSameAs (audioService.getPlaylist ()));
	}

	/**
	 * False while the cache service is unbound, which hides the cancel options.
	 */
	private boolean isQueuedOrDownloading (String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheItemStatus status = audioCacheService.getStatus (uri);
		return ((status == CacheItem.CacheItemStatus.QUEUED) || 
		        (status == CacheItem.CacheItemStatus.DOWNLOADING));
	}
	
	/**
	 * Allows every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a cancelled or
	 * failed download can start again. It is false while the cache is unbound.
	 */
	private boolean canStartDownload (String uri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheItemStatus status = audioCacheService.getStatus (uri);
		return ((status != CacheItem.CacheItemStatus.QUEUED) && 
				(status != CacheItem.CacheItemStatus.DOWNLOADING) && 
				(status != CacheItem.CacheItemStatus.DOWNLOADED) &&
				(status != CacheItem.CacheItemStatus.PLAYING));
	}

	private void startAudioIntent (Intent intent)
	{
		// Starting the service keeps it alive beyond the binding. The bind comes after so the
		// connection handler can sync this screen; when already bound, only the UI is refreshed.
		startService (intent);
		if (!serviceBound)
		{
			serviceBindPending = true;
            bindService 
            (
            	intent, 
            	audioConnection, 
            	Context.BIND_AUTO_CREATE
            );
		}
		else
		{
			// Force updating the UI
			updateSeekBarProgress ();
		}
	}

	private int getSeekPosition ()
	{
		// The bar's position is the resume point sent as SEEK_TO, and 0 when the bar cannot be
		// found.
		if (getSeekBar () != null)
		{
			return seekBar.getProgress ();
		}
		return 0;
	}

	private void playTrack (PlaybackMode playbackMode)
	{
		// A PLAY intent goes out only for live or asset items, or for downloadable items with no
		// local file that are either cached or streamed; a download starts instead when the mode
		// is not STREAM.
		if ((playlist != null) && (playlist.isValidIndex (trackIndex)))
		{
			// Set the playlist in the audio service
			if (audioService != null)
			{
				// When bound, the service gets this playlist and is prepared before the PLAY
				// intent arrives.
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				audioService.prepare (true);
			}
			
			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
			{
				if ((item.source.isLive ()) || (item.isAsset ()))
				{
	    			Intent playIntent;
	    			playIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.PLAY", null,
                            				 getApplicationContext (), AudioService.class);
	    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", trackIndex);
	    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
	    			// The bar's position is also stored in the cache so it survives if playback
	    			// never reports back.
	    			int seekTo = getSeekPosition ();
	    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_TO", seekTo);
	    			if (audioCacheService != null)
	    				audioCacheService.setProgress (item.uri, seekTo);
					setStatusState (CacheItem.CacheItemStatus.PLAYING);
					startAudioIntent (playIntent);
				}
				else if ((!item.hasLocalFile ()) && (item.isDownloadable ()))
				{
		    		// Downloadable items need the cache service to decide between cache, stream
		    		// and download, so without it the user gets a toast.
		    		if (audioCacheService == null)
		    		{
		    			Toast toast = Toast.makeText (this, 
		    			                              R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
		    			toast.show ();
						return;
		    		}
		    		
					if (audioCacheService.isCached (item.uri))
					{
		    			Intent playIntent;
						// The audio item is already present on local storage, get it from there
						playIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.PLAY", null,
	                                             getApplicationContext (), AudioService.class);
						playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition ();
						playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_TO", seekTo);
		    			audioCacheService.setProgress (item.uri, seekTo);
		    			CacheItem.CacheItemStatus status;
						// STREAMING is chosen when the service is already on this file with cached
						// playback; otherwise PLAYING.
						if ((audioService != null) && 
							(isCurrentFile (audioService.getCurrentItem ().uri)) && 
						   	(audioService.isCachedPlayback ()))
							status = CacheItem.CacheItemStatus.STREAMING;
						else
							status = CacheItem.CacheItemStatus.PLAYING;
						setStatusState (status);
						startAudioIntent (playIntent);
					}
					else
					{
						if (playbackMode == PlaybackMode.STREAM)
						{
							// Handle streaming instead of downloading
			    			Intent playIntent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.PLAY", null,
	                                                        getApplicationContext (), AudioService.class);
			    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", trackIndex);
			    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
			    			int seekTo = getSeekPosition ();
			    			playIntent.putExtra ("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_TO", seekTo);
			    			audioCacheService.setProgress (item.uri, seekTo);
			    			CacheItem.CacheItemStatus status;
							// PLAYING is chosen when the service is already on this file with
							// remote playback; otherwise STREAMING.
							if ((audioService != null) && 
								(isCurrentFile (audioService.getCurrentItem ().uri)) && 
							   	(audioService.isRemotePlayback ()))
								status = CacheItem.CacheItemStatus.PLAYING;
							else
								status = CacheItem.CacheItemStatus.STREAMING;
							setStatusState (status);
							startAudioIntent (playIntent);
						}
						else if (canStartDownload (item.uri))
						{
			    			String uri = item.uri;
			    			if ((uri != null) && (uri.length () > 0))
			    			{
								// The start position is saved first, so playback after the
								// download begins where the bar was.
								if (ConnectivityChecker.isStorageAvailable ())
								{
	    							audioCacheService.setProgress 
			    					(
			    						item.uri,
			    						getSeekPosition ()
			    					);
									// Autoplays through the play PendingIntent, as download and play
									// does. A false result means the cache refused to start, which is
									// reported to the user.
									if (!audioCacheService.startDownload (uri, false, true, Podcast32596.createPlayPendingIntent
											(this, playlist, trackIndex, item.title, IdGenerator.next ())))
									{
										Toast toast = Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
										toast.show ();
									}
								}
								else
								{
			    					Toast toast = Toast.makeText (this, R.string.error_external_storage_not_available, 
			    	                                              Toast.LENGTH_LONG);
			    					toast.show ();
								}
			    			}
						}
					}
				}
			}
		}
	}

	private void updatePlayButtons (boolean isPlaying)
	{
		// Views are found lazily since this can run before onCreate's lookups succeed.
		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById (R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById (R.id.buttons);
		// For example, with isPlaying true the play icon hides, the pause icon shows, and tapping
		// the buttons area pauses.
		if (buttonsView != null)
			buttonsView.setOnClickListener (isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
		{
			playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
			pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pauses only when the service is on this playlist and on the shown track, and marks the cache
	 * entry PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback ()
	{
		if (audioService != null)
		{
			boolean isCurrentTrack = false;
			if ((playlist != null) &&
				(playlist.isSameAs (audioService.getPlaylist ())) && 
				(audioService.currentTrackIndex == trackIndex))
			{
				isCurrentTrack = true;
			}

			if ((playlist != null) && (isCurrentTrack))
			{
    			if (audioCacheService != null)
    				audioCacheService.setStatus (getCurrentFileUrl (), CacheItem.CacheItemStatus.PAUSED);
    			Intent intent = new Intent ("com.ixronia.alroqia_char3iya_mp3.audio.action.PAUSE", null,
                                            getApplicationContext (), AudioService.class);
    			startService (intent);
			}
		}
	}
	
	private void setStatusMessage (String message)
	{
		if (statusText == null)
			statusText = findViewById (R.id.status_text);
		if (statusText != null)
		{
			statusText.setText (message);
		}
	}
	
	private void restoreCachedProgress (String uri)
	{
		if (audioCacheService != null)
		{
			// Show the position stored in the cache
			int seekPosition = audioCacheService.getProgress (uri);
			// Only a positive saved position changes the bar; 0 leaves it as it is.
			if (seekPosition > 0)
			{
				if (getSeekBar () != null)
				{
					seekBar.setProgress (seekPosition);
					setCurrentTime (TimeFormat.formatTime (seekPosition));
				}
			}
		}
	}

	private void hideDownloadProgress ()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById (R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility (View.GONE);
	}

	private void setTotalTime (String time)
	{
		if (timeTotalText == null)
			timeTotalText = findViewById (R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText (time);
	}

	private void updateGotoItem ()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentStateIsVisible = gotoCurrentTrackItem.isVisible ();
			// isPlaylistActive also checks that playlist is non-null, so getCurrentIndex is only
			// reached when it is safe.
			boolean newVisibleState = (audioService != null) && 
				                      (trackIndex != -1) && 
			                          (isPlaylistActive ()) && 
			                          (playlist.getCurrentIndex () != trackIndex);
			// The item is changed and the menu invalidated only when visibility really changes,
			// which avoids needless menu rebuilds from frequent broadcasts.
			if (currentStateIsVisible != newVisibleState)
			{
				gotoCurrentTrackItem.setVisible (newVisibleState);
				supportInvalidateOptionsMenu ();
			}
		}
	}

	private void setCurrentTime (String time)
	{
		if (timeCurrentText == null)
			timeCurrentText = findViewById (R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText (time);
	}

	private void updateCacheState (String uri)
	{
		if (audioCacheService != null)
		{
			setStatusState (audioCacheService.getStatus (uri));
		}	
	}

	/**
	 * Indexes with no item, such as -1, leave the screen and trackIndex unchanged.
	 */
	private void showTrack (int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				if ((item.lastModified != null) && (item.lastModified.length () > 0))
				{
					// A parseable date is shown relative to now at minute resolution with
					// abbreviated units. An unparseable one is shown as its raw text.
					Date uploadDate = DateParser.parse (item.lastModified);
					Date currentDate = new Date ();
					if (uploadDate != null)
						dateText = DateUtils.getRelativeTimeSpanString (uploadDate.getTime (),
																	    currentDate.getTime (), 
																	    DateUtils.MINUTE_IN_MILLIS, 
																	    DateUtils.FORMAT_ABBREV_RELATIVE | 
																	    DateUtils.FORMAT_ABBREV_MONTH).toString ();
					else
						dateText = item.lastModified;
				}
	
				// Update the UI
				TextView titleTextView = findViewById (R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText (title);
				TextView trackTextView = findViewById (R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// Numbering starts at 1: index 0 in a 12-item playlist passes 1 and 12 to
					// x_of_y.
					String trackText = getString (R.string.x_of_y,
												  trackIndex + 1, 
							                      playlist.size ());
					if (trackTextView != null)
					{
						trackTextView.setText (trackText);
						trackTextView.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
						trackTextView.setVisibility (View.GONE);
				}
				
				TextView dateTextView = findViewById (R.id.date_text);
				if ((dateText != null) && (dateText.length () > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText (dateText);
						dateTextView.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility (View.GONE);
				}
				
				TextView descriptionTextView = findViewById (R.id.description_text);
				if (descriptionTextView != null)
					descriptionTextView.setText (description == null ? 
							                     getString (R.string.no_description) : description);

				TextView artistHeading = findViewById (R.id.artist_heading);
				View artistLine = findViewById (R.id.artist_line);
				TextView artistTextView = findViewById (R.id.artist_text);
				String artist = "";
				if (artist.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText (artist);
						artistTextView.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility (View.GONE);
				}
	
				// Show the cache status of this track
				String uri = item.uri;
				updateCacheState (uri);
				
				CacheItem.CacheItemStatus downloadStatus = CacheItem.CacheItemStatus.NONE;
				if (audioCacheService != null)
					downloadStatus = audioCacheService.getStatus (uri);
				// The download bar stays visible only while this track is downloading.
				if (downloadStatus != CacheItem.CacheItemStatus.DOWNLOADING)
					hideDownloadProgress ();

				// Show the position saved for this track
				restoreCachedProgress (item.uri);
				
				if (item.duration > 0)
				{
					setTotalTime (TimeFormat.formatDuration (item.duration));
					if (getSeekBar () != null)
						seekBar.setMax (item.duration * 1000);
				}
				
				updateGotoItem ();
				updateMenuItems ();
				
				// Finally, update playback buttons and handle special cases like buffering state.
				if (audioService != null)
				{
					updatePlayButtons (audioService.isPlaying ());
					AudioService.PlayerState state = audioService.getState ();
					if (state == AudioService.PlayerState.Playing)
					{
						updateSeekBarProgress ();
						stopBlinking ();
						String currentUri = getCurrentFileUrl ();
						CacheItem.CacheItemStatus cacheItemStatus = getCacheState (currentUri, CacheItem.CacheItemStatus.PLAYING);
						setStatusState (cacheItemStatus);
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						startBlinking ();
						setStatusState (CacheItem.CacheItemStatus.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetSeekBar ();
						stopBlinking ();
						String currentUri = getCurrentFileUrl ();
						CacheItem.CacheItemStatus cacheItemStatus = getCacheState (currentUri, CacheItem.CacheItemStatus.STOPPED);
						setStatusState (cacheItemStatus);
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						stopBlinking ();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem (trackIndex);
							if (currentItem != null)
								if (currentItem.isDownloadable ())
								{
									if (audioCacheService == null)
										setStatusMessage (getString (R.string.buffering));
									else if (!audioCacheService.isCached (currentItem.uri))
										setStatusMessage (getString (R.string.buffering));
								}
						}
					}
				}		

				getActivityTitleForAnalytics ();
				String label = "Podcast (" +  
				               ActivityTitles.forIndex (this, activityIndex) + 
				               ")";
			}
		}
	}	
	
	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if one of
	 * them changed.
	 */
	private void updateMenuItems ()
	{
		boolean refreshMenu = false;
		if ((audioCacheService != null) && (playlist != null))
		{
			String uri = getCurrentFileUrl ();
			
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem (trackIndex);
			if ((item != null) && (item.isDownloadable ()))
				if (!audioCacheService.isCached (uri))
					isDownloadable = true;
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible ();
				boolean shouldBeVisible = (isDownloadable) && (canStartDownload (uri));
				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible (shouldBeVisible);
					refreshMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible ();
				// The cancel item here shows only while the status is DOWNLOADING.
				boolean shouldBeVisible = (isDownloadable) && 
					(audioCacheService != null) && 
				(audioCacheService.getStatus (uri) == CacheItem.CacheItemStatus.DOWNLOADING);
				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible (shouldBeVisible);
					refreshMenu = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible ();
				boolean shouldBeVisible = (item != null) && (item.isDownloadable ()) && 
					(audioCacheService.isCached (getCurrentFileUrl ()));
				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible (shouldBeVisible);
					refreshMenu = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && (downloadItem.isVisible ()))
			{
				downloadItem.setVisible (false);
				refreshMenu = true;
			}
			
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible ()))
			{
				cancelDownloadItem.setVisible (false);
				refreshMenu = true;
			}
			
			if ((deleteItem != null) && (deleteItem.isVisible ()))
			{
				deleteItem.setVisible (false);
				refreshMenu = true;
			}
		}
		
		if (refreshMenu)
			supportInvalidateOptionsMenu ();
	}

	private void resetSeekBar ()
	{
		if (seekBar == null)
			seekBar = findViewById (R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress (0);
		// The time text resets even when the bar cannot be found.
		setCurrentTime ("0:00");
	}

	/**
	 * Refreshes the bar once a second through seekBar.postDelayed while the service plays. When
	 * paused it updates once and stops, and it also stops once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		public void run ()
		{
			if ((seekBar != null) && (audioService != null) &&
			  (audioService.isPlaying () || audioService.isPaused ()))
			{
    			boolean isCurrentTrack = false;
				if ((playlist != null) && 
					(playlist.isSameAs (audioService.getPlaylist ())) && 
					(audioService.currentTrackIndex == trackIndex))
				{
					isCurrentTrack = true;
				}
				
				if ((isCurrentTrack))
				{
					// Set current position
	    			int currentPosition = audioService.getPosition ();
	    			// A position of 0 or less shows as 0 and "0:00".
	    			if (currentPosition > 0)
	    			{
	   					seekBar.setProgress (currentPosition);
	    				setCurrentTime (TimeFormat.formatTime (currentPosition));
	    			}
	    			else
	   				{
	   					seekBar.setProgress (0);
	    				setCurrentTime ("0:00");
	   				}
				}
    			// Check if we're playing, and repost the handler.
    			if (audioService.isPlaying ())
    				seekBar.postDelayed (this, DateUtils.SECOND_IN_MILLIS);
			}
			
		}
	};

	private void startBlinking ()
	{
		if (blinkTimer != null)
		{
			BlinkTimer timer = blinkTimer;
			// The running flag keeps a second call from posting the blink task again.
			if (!timer.running)
			{
				timer.handler.postDelayed (timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	private void stopBlinking ()
	{
		if ((blinkTimer != null) && (timeCurrentText != null))
		{
			BlinkTimer timer = blinkTimer;
			// Removes the pending blink task and leaves the time visible so it is not stuck
			// hidden.
			timer.handler.removeCallbacks (timer.task);
			timer.running = false;
			timeCurrentText.setVisibility (View.VISIBLE);
		}
	}

	private void updateSeekBarProgress ()
	{
		// The bar is always looked up again, since onStop clears the field and the layout may have
		// changed.
		seekBar = findViewById (R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean isPlaylistActive = 
				(playlist != null) && 
				(playlist.isSameAs (audioService.getPlaylist ()));					
			boolean isCurrentTrackActive = (isPlaylistActive) && 
				                           (audioService.currentTrackIndex == trackIndex);
			// When the service is ready and on the shown track, the bar uses its live duration and
			// position and starts progressUpdater while playing. Otherwise the position saved in
			// the cache is shown.
			if (audioService.isReady () && (isCurrentTrackActive))
			{
				int duration = audioService.getDuration ();
				seekBar.setMax (duration);
				int currentPosition = audioService.getPosition ();
				String time;
				if (currentPosition > 0)
				{
					seekBar.setProgress (currentPosition);
					time = TimeFormat.formatTime (currentPosition);
				}
				else
				{
					seekBar.setProgress (0);
					time = "0:00";
				}
				setCurrentTime (time);
				int songDuration = audioService.getDuration ();
				if (songDuration <= 0)
					time = "0:00";
				else
					time = TimeFormat.formatTime (songDuration);
				setTotalTime (time);
				if (audioService.isPlaying ())
					seekBar.postDelayed (progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
			else
			{
				// Otherwise show the position saved in the cache
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem (trackIndex);
				boolean progressShown = false;
				if (audioCacheService != null)
				{
					if (item != null)
					{
						int seekPosition = audioCacheService.getProgress (item.uri);
						if (seekPosition > 0)
						{
							seekBar.setProgress (seekPosition);
							setCurrentTime (TimeFormat.formatTime (seekPosition));
							progressShown = true;
						}
						else
						{
							seekBar.setProgress (0);
							setCurrentTime ("0:00");
							progressShown = true;
						}
					}
				}
				if (!progressShown)
					seekBar.setProgress (0);
			}	
			
			// The listener is set again on each call. Drags by the user seek the service only when
			// it is on the shown track, but always update the time text and the saved progress.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
			{
				public void onProgressChanged (SeekBar seekBar, int seekTo, boolean fromUser)
				{
					// Only react to changes made by the user
					if (!fromUser)
						return;
					if (audioService != null)
					{
	        			boolean isCurrentTrack = false;
						if ((playlist != null) && 
							(playlist.isSameAs (audioService.getPlaylist ())) && 
							(audioService.currentTrackIndex == trackIndex))
						{
							isCurrentTrack = true;
						}
						if (isCurrentTrack)
							audioService.seekTo (seekTo);
						setCurrentTime (TimeFormat.formatTime (seekTo));
						if (audioCacheService != null)
							audioCacheService.setProgress (getCurrentFileUrl (), seekTo);
					}
				}
				public void onStartTrackingTouch (SeekBar seekBar) { }
				public void onStopTrackingTouch (SeekBar seekBar) { }
			});

			// The pause button shows only when the service is playing the shown track.
			updatePlayButtons (audioService.isPlaying () && (isCurrentTrackActive));
		}
	}
}
