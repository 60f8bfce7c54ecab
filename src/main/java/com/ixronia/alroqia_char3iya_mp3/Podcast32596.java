/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, track info and
 * system-sound setting for it. onCreate either asks the playlist manager service to load the saved
 * playlist (expanding it when none loads) or builds a fixed playlist directly. Loaded or expanded
 * playlists come back as local broadcasts, and PlaylistManagerReceiver turns them into the
 * playlist field, the adapter contents and the audio service's playlist. onStart binds the audio
 * service, starts and binds the cache service and registers four receivers, and onStop undoes each
 * of these, so the bindings and registrations live between those two calls. When a service
 * connects, CacheRefreshTask reconciles each item's cache entry with the files on external storage
 * and with the player state, and context-menu groups route one episode to streaming, downloading,
 * pausing, stopping, rewinding, deleting, sharing or setting it as a sound.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so EpisodeAdapter calls back into onItemClick and onCreateItemContextMenu
 * with the playlist index of the touched row.
 */
public class Podcast32596 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener
{
	/**
	 * Managed dialog id for the finished track info; onPrepareDialog fills its sections from the
	 * trackInfo fields each time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog id for the wait spinner; preparing this dialog is what starts the track-info
	 * fetch, and the fetch's result removes it and shows DIALOG_TRACK_INFO instead.
	 */
	static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * set-as-sound flow.
	 */
	static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Gates the download entries in the item context menu; being static, its value is shared by
	 * every instance of this activity.
	 */
	private static boolean cacheEnabled;
	/**
	 * Shared helper that isParentReachable asks whether the toolbar's up navigation has somewhere
	 * to go.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Last text put into the track title view by setStatusText; saved under "StatusText" and shown
	 * again by onCreate after recreation.
	 */
	private String statusText;

	/**
	 * Toolbar refresh item; null before the menu is created and when needRefresh is false, in
	 * which case animations are deferred through refreshAnimating.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for but could not yet be shown, so
	 * onCreateOptionsMenu starts it once the item exists; also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist comes from an
	 * expandable source.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist comes from an expandable source; then onStop saves the playlist and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both a playlist and the audio service are present,
	 * either in updateAdapter or in the audio connection callback.
	 */
	private boolean pendingFirstTrack;

	/**
	 * Used for every receiver registration here, so all broadcasts handled by this activity are
	 * app-local.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The trackInfo strings are the texts of the info dialog's sections; setTrackInfo fills them
	 * and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; reset to 0 for new info, captured in
	 * onSaveInstanceState and re-applied by onPrepareDialog after layout.
	 */
	int infoScrollY;
	/**
	 * Item whose info is being fetched; non-null only while the wait dialog is pending, and saved
	 * in the bundle so onCreate knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch; cancelled when the wait dialog is cancelled and in onDestroy, and cleared
	 * when its result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri compared by differsFromLastBad; a live stream whose uri equals it skips the metadata
	 * request and shows empty metadata. Volatile keeps reads from other threads current.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist shown in the list; replaced by the manager's playlist on load or expand, and by
	 * the service's own copy when the two match on connection.
	 */
	private Playlist playlist;

	/**
	 * Taken from the cache service's binder on connection and set to null in onStop, so code on
	 * other threads must copy it before use.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * cacheServiceBound is set by the connection callback and cacheServiceStarted by onStart's
	 * start request; onStop unbinds when either is set and clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheControl cacheControl;
	/**
	 * Latest cache reconciliation task; onStop cancels it.
	 */
	private CacheRefreshTask refreshTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Layout inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View infoView;

	/**
	 * Builds a service PendingIntent that, when sent, asks AudioService to play itemIndex with
	 * player type 2, carrying a second PendingIntent the service can use to have the playlist
	 * manager reload the saved JSON playlist. Download-and-play hands it to the cache service so
	 * playback can start once the file is fetched. With flags 0 the system returns an existing
	 * PendingIntent for an equal intent and request code and keeps its old extras, so callers pass
	 * a new requestCode each time.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String requestedTitle, int requestCode)
	{
		Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
		// Without a playlist no PLAYLIST_ID extra is added and the service has only the index to
		// go on.
		if (playlist != null)
		{
			intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast32596_PlaylistManager.getActionPrefix());

		// A null or empty title is left out rather than sent as an empty extra.
		if (requestedTitle != null && !requestedTitle.isEmpty())
		{
			intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TITLE", requestedTitle);
		}

		// Tell the service how to launch the playlist manager.
		Intent loadIntent = Podcast32596_PlaylistManager.createLoadIntent(context, "Podcast32596_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the age
	 * limit; onCreate passes one day, or 0 while the info dialog is showing or being fetched, and
	 * onRestart passes one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.action.LOAD", null, this,
				Podcast32596_PlaylistManager.class);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.FILENAME", "Podcast32596_playlist.json");
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// onCreate searches this same array for this class's name to set activityIndex.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores the request code and row index in the pending fields so the asynchronous permission
	 * result can reach setTrackAsSound. With the permission already granted it acts at once and
	 * clears them; otherwise it shows a rationale or requests directly, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Only OK requests the permission, using the stored
								// pendingRequestCode; Cancel and any other button drop the pending
								// request.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast32596.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				// Returns with the pending fields still set, since the dialog's OK button needs
				// them for the request.
				return;
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing here but still clears the pending fields below.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// So we don't try again.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
			return;
		}
	}

	/**
	 * Shows a rationale whose OK opens the system page that lets this package modify settings; the
	 * return from that page lands in onActivityResult, which re-checks the setting and continues
	 * with checkStoragePermission using the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixronia.alroqia_char3iya_mp3"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * These views are looked up lazily; onStop sets seekBar and trackTitleText to null so the next
	 * use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleText;

	/**
	 * Builds the share text as the listening_to resource wrapping "title (artist, album, date)
	 * uri". For title "Intro", album "Season 2" and no artist or date, the inner text is "Intro
	 * (Season 2) " followed by the uri. An item without a title contributes only its uri, and a
	 * null item contributes nothing.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.lastModified;

				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useDate = date != null && date.length() > 0;

				if (useArtist || useAlbum || useDate)
				{
					// Parentheses are added only when at least one of artist, album and date is
					// present; the date part is parsed from lastModified and formatted as an
					// abbreviated date for the device locale.
					title += " (";

					if (useArtist)
					{
						title += artist;
						if (useAlbum)
						{
							title += ", " + album;
						}

						if (useDate)
						{
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(Podcast32596.this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (useAlbum)
					{
						title += album;
						if (useDate)
						{
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(Podcast32596.this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (useDate)
						{
							Date d = DateParser.parse(date);
							title += DateUtils.formatDateTime(Podcast32596.this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}
				// Because the title is non-empty on this path, a space always separates it from
				// the uri.
				title += audioItem.uri;
				nowPlayingText += title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText += audioItem.uri;
				}
			}
		}

		// The built text, possibly empty, is the argument of the listening_to format string.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Shows the go-to-current-track item only when this playlist is the one loaded in the service
	 * and it has a current index; supportInvalidateOptionsMenu after connection or load re-runs
	 * this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = isCurrentPlaylist && currentIndex != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The playlist's playOrder, else the service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				// playlist.playOrder is returned as it is, so a null playOrder gives null here
				// rather than SEQUENTIAL.
				return playlist.playOrder;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Hands the manager a new playlist shell (id, manual source, current shuffle mode, repeat off,
	 * episode class) and the resource ids of the file, title, description and type arrays, asking
	 * it to build and then save the playlist. The result comes back as PLAYLIST_EXPANDED or an
	 * ERROR broadcast with ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32596_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		// Same id as the playlist built in onCreate for non-expandable sources.
		builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
		builder.sourceType = Playlist.SourceType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.ixronia.alroqia_char3iya_mp3.Podcast32596_Episode";
		// The manager reads the shell from its static current-playlist slot rather than from the
		// intent.
		Podcast32596_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32596_track_files);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32596_track_titles);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32596_track_descriptions);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32596_track_types);

		// Filename for saving the playlist.
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.FILENAME", "Podcast32596_playlist.json");
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist and cache
	 * service. It then restores the row saved under "listIndex" by savePreferences, and finally
	 * starts any requested autoplay once both the playlist and the audio service exist.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheControl(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int savedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(savedPosition);
			}
		}

		if (playlist != null && audioService != null)
		{
			// autoPlayTrack comes from the launch intent; it plays only when the service is
			// starting, or paused on a different playlist, and is consumed either way so it fires
			// at most once.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !isPlayingThis))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!pendingFirstTrack)
			{
				// Neither autoplay nor a pending first track: nothing more to do.
				return;
			}
			else
			{
				boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !isPlayingThis))
				{
					playTrack(0);
				}
			}
			pendingFirstTrack = false;
		}
	}

	/**
	 * Marks index as current, then hands the playlist to the service, flags it as changed and
	 * sends a play intent for that index. When the cache service has a stored progress of 0 or
	 * more for the item, it is passed as SEEK_TO so playback resumes there. Nothing is sent when
	 * the adapter's playlist has no item at index or the service is not bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
		{
			audioItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		}
		else
		{
			audioItem = null;
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				int progress = audioCacheService.getProgress(audioItem.uri);
				if (progress >= 0)
				{
					intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Cleared so setStatusText looks the view up again.
			trackTitleText = null;
			// When the connection has not arrived, binding with the play intent ensures the
			// activity gets the service reference; audioBindRequested stops onStart from binding a
			// second time.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state name and current track; commit writes synchronously, which matters because it
	 * runs in onPause and before a refresh.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the refresh item present the action view is expanded now; otherwise refreshAnimating
	 * records the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenActionReady = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenActionReady = false;
		}
		refreshAnimating = startWhenActionReady;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The share item is forced into the toolbar with a share icon when showShareAction is set and
	 * removed otherwise; the refresh item is kept only when needRefresh, and refreshItem is
	 * cleared when it is removed so animation requests are deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, m);

		if (showShareAction)
		{
			// Show the share icon in the toolbar.
			MenuItem shareItem = m.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			m.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = m.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			m.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, m, true);
	}

	/**
	 * Shuffle items act even without a playlist, but repeat items are handled only when a playlist
	 * exists; anything not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so updateAdapter can restore it when the
				// expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				boolean isCurrentPlaylist = false;
				int currentIndex = -1;
				if (playlist != null && audioService != null)
				{
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
				}

				if (isCurrentPlaylist && currentIndex != -1)
				{
					final Intent intent = new Intent(this, Podcast32596_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast32596_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.preferences:
			{
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// Prefers the service's track title, ignoring the no_track placeholder, followed by
			// the track uri; without a service track it uses the playlist's current item through
			// getNowPlayingText, and with nothing at all it falls back to the activity title.
			case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = getNowPlayingText(audioItem);
					}
				}

				if (nowPlayingText.length() == 0)
				{
					// activityIndex stays -1 when this class was not found in
					// activity_000_classes, and that value is passed on as it is.
					nowPlayingText = getString(R.string.listening_to, ActivityTitles.forIndex(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * True while the track info dialog is on screen; its OK button and cancel clear it, and the
	 * bundle carries it across recreation.
	 */
	boolean showingTrackInfo;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Set when the activity hands out a retained instance for a configuration change and cleared
	 * on each pause.
	 */
	private boolean retainingInstance;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Screen rotation read in onCreate; -1 until then or when no display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Takes the toolbar swatch's title color unless that color is reported as -1.
	 */
	private int accentColor;

	/**
	 * False for a null uri, so items without a uri never get a metadata request on the live path.
	 */
	private boolean differsFromLastBad(String contentUri)
	{
		return contentUri != null && !contentUri.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE".
	 * repeatMode must be non-null. The message is shown by showToast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// The mode's enum name, such as "ONE_TRACK", is stored in this shared preferences file, so
		// renaming an enum constant changes what is stored.
		SharedPreferences settings = getSharedPreferences("com.ixronia.alroqia_char3iya_mp3.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A null or empty message shows nothing, which is how the options menu changes the mode
		// silently.
		showToast(message);
	}

	/**
	 * Shows a non-empty message in the single reused Toast, so a new message replaces the one on
	 * screen.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Applies the mode to the service's playlist and this one, and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (audioService != null && audioService.getPlaylist() != null)
		{
			audioService.getPlaylist().playOrder = shuffleMode;
		}
		if (playlist != null)
		{
			playlist.playOrder = shuffleMode;
		}
		showToast(message);
	}

	/**
	 * Fills the dialog fields from the item and, when real metadata arrived, from the stream
	 * status. Only the exact object returned by ShoutcastMetadata.empty() counts as no metadata,
	 * since the comparison is by reference. Artist, album and year are always reset to empty here,
	 * so those sections stay hidden. audioItem must be non-null.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata)
	{
		String shoutcastInfo;
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A known song title is placed below the item title after a blank line.
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title;
			// A non-zero status reads as online; then current and unique listeners, peak, maximum
			// and bitrate, one per line.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * May be called from a task callback, so the dialog swap is posted to handler, which belongs
	 * to the main thread because it is created while the activity is constructed.
	 */
	private void onTrackInfoReceived(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		// Clearing trackInfoItem stops onSaveInstanceState from recording a fetch in progress.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, metadata);
					// New info always opens scrolled to the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
	{
		if (titleTextColor != -1)
		{
			accentColor = titleTextColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id;
	 * dismissing with back goes to cancelListener instead.
	 */
	private void showPermissionRationale(String requestMessage, DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestMessage)
				.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Managed dialogs are created once per id and then reused until removeDialog discards them, so
	 * per-show content belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		LayoutInflater inflater;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;
			case DIALOG_WAIT_GETTING_TRACK_INFO:
			{
				// Cancelling the spinner stops the fetch and removes the dialog so the next
				// request creates a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * For the info dialog it shows or hides each of the five sections (title, artist, album, year,
	 * stream status, description) with its heading and divider depending on whether the text is
	 * empty. For the wait dialog it starts the fetch that fits the item: stream metadata for live
	 * items, embedded tags for assets, and a remote lookup otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Skipped when the flag was cleared or the view was not inflated, leaving the dialog
			// as last filled.
			if (showingTrackInfo && infoView != null)
			{
				TextView titleText = infoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling must wait until the dialog has been laid out, otherwise
						// scrollTo has no content height to work with.
						final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						// The description is the last section, so returning here skips nothing.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_WAIT_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null)
			{
				// Live items get a stream metadata request unless their uri matches lastBadHtml,
				// in which case empty metadata is shown immediately without a network call.
				if (audioItem.source.isLive())
				{
					if (differsFromLastBad(audioItem.uri))
					{
						this.trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastMetadata metadata)
							{
								onTrackInfoReceived(audioItem, metadata);
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					onTrackInfoReceived(audioItem, ShoutcastMetadata.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(ShoutcastMetadata metadata)
					{
						onTrackInfoReceived(audioItem, metadata);
					}
				};
				if (audioItem.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = audioItem.uri;
						String folder = playlist.folder;
						// The asset path is prefixed with the playlist folder when one is set;
						// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still opens with only the
						// item's own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
									setTrackInfo(audioItem, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live nor assets are looked up from their uri by a remote
				// task.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// No item to describe: the spinner is simply removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream; a ringtone additionally needs a telephony radio. Only then
	 * does it start SetRingtoneService with the item, its folder and the sound type, and each
	 * failed check shows a toast instead.
	 */
	private void setTrackAsSound(int itemIndex, int ringtoneType)
	{
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageAvailable)
		{
			if (playlist != null)
			{
				AudioItem ringtoneItem = null;
				if (playlist.isValidIndex(itemIndex))
				{
					ringtoneItem = playlist.getItem(itemIndex);
				}

				if (ringtoneItem != null)
				{
					if (ringtoneItem.source.isLive())
					{
						Toast.makeText(Podcast32596.this, getString(R.string.unable_to_set_live_stream,
								getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A device without a phone radio can still take notification and alarm sounds;
					// only ringtones are refused.
					boolean hasPhone = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

					if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Podcast32596.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					intent.putExtra("com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Podcast32596.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast32596.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast32596.this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast
					.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type, so callers pass only those three.
	 */
	private String getSoundName(int ringtoneType)
	{
		int typeResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeResId);

	}

	/**
	 * The list position is saved on every pause so a rebuilt adapter can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	private Toast toast = null;

	private int savedPosition = -536870913;
	private int savedDuration = -536870913;

	/**
	 * audioBound is set by the connection callback; audioBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private AudioService audioService;
	/**
	 * On connection the playlists are reconciled: a service with no or an empty playlist adopts
	 * this one, and when both describe the same playlist the activity adopts the service's object.
	 * A cache refresh then runs, and any requested autoplay or pending first track is started now
	 * that the service exists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Podcast32596 activity = Podcast32596.this;
			activity.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			activity.audioBound = true;
			// Without a playlist yet, the service is only stored; PlaylistManagerReceiver finishes
			// the hand-over once a playlist arrives.
			if (activity.playlist != null && activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 2;
					activity.audioService.setPlaylistChanged(true);
				}
				else if (activity.playlist.isSameAs(servicePlaylist))
				{
					// The service's playlist may have more recent info.
					activity.playlist = servicePlaylist;
					// The adapter is switched to the service's object too, so list and player
					// share one playlist.
					activity.audioService.playerType = 2;
					activity.audioService.setPlaylistChanged(true);

					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Status columns can only be computed once the player state is known, hence the
				// refresh here.
				startCacheRefresh();
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingFirstTrack = false;
				}
				else if (pendingFirstTrack)
				{
					playTrack(0);
					pendingFirstTrack = false;
				}
			}
			// Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the new
			// service.
			supportInvalidateOptionsMenu();

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * On connection the shared cache file is loaded first and this podcast's cache file merged
	 * into it; the service's playlist is marked changed when it is this one, the adapter gets the
	 * cache service, and a refresh reconciles the entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Podcast32596 activity = Podcast32596.this;
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			activity.cacheServiceBound = true;
			activity.audioCacheService.loadCache("audio_cache.dat");
			activity.audioCacheService.mergeCache("Podcast32596_cache.dat");
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setPlaylistChanged(true);
			}
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheControl(activity.audioCacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// On disconnect the adapter loses its cache control so rows stop querying a dead
			// service.
			Podcast32596 activity = Podcast32596.this;
			activity.cacheServiceBound = false;
			activity.cacheControl = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheControl(null);
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, reversing
	 * statusBlinkVisible every time the view exists.
	 */
	private BlinkTimer statusBlinker;

	private boolean statusBlinkVisible = false;

	/**
	 * These flags gate the set-as-sound and share context-menu entries and the toolbar share
	 * action; each starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;

	/**
	 * Background pass over every playlist item with a cache entry. A cached flag whose file has
	 * vanished is cleared; a DOWNLOADED entry becomes cached when its file exists and returns to
	 * NONE otherwise; queued downloads are restarted when downloading is possible; stale playing
	 * or streaming marks on other items become STOPPED; and the current item takes its status from
	 * the player. The result says whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;
			// onStop sets the field to null while this loop may still be running, so the loop
			// works on its own reference.
			AudioCacheService audioCacheService = Podcast32596.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				// So we don't have to make an expensive system call for every track.
				String dirState = Environment.getExternalStorageState();
				boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(dirState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals
						(dirState);
				// Checked once per pass rather than per item.
				boolean canDownload = ConnectivityChecker.canDownload();

				if (audioService != null)
				{
					boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					AudioItem nowPlayingItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(nowPlayingItem);
							// Verify that cache entries still match the files on external storage.
							if (audioCacheService.hasEntry(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								CacheItem.CacheItemStatus status;
								// External storage that is not mounted counts as the file being
								// absent, so a missing card clears every cached flag.
								if (cacheItem.cached)
								{
									boolean isOnDisk = false;
									if (externalAvailable && isCachedOnDisk(audioCacheService, cacheItem.fileName))
									{
										isOnDisk = true;
									}

									if (!isOnDisk)
									{
										audioCacheService.setCached(fromUri, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									// Either outcome counts as a change, since the status or flag
									// moves in both cases.
									boolean isOnDisk = false;
									if (externalAvailable && isCachedOnDisk(audioCacheService, cacheItem.fileName))
									{
										isOnDisk = true;
									}
									if (isOnDisk)
									{
										audioCacheService.setCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}
									updated = true;
								}

								status = cacheItem.status;

								// Restart queued downloads when downloading is possible.
								if (canDownload && status == CacheItem.CacheItemStatus.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.source.isLive())
									{
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								}
								else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
								{
									// Only the item actually playing in this playlist may keep
									// PLAYING or STREAMING.
									if (!isPlaylistActive || !isCurrentItem)
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
										updated = true;
									}
								}
							}

							// The current item shows STREAMING for remote playback, PLAYING for
							// local playback and PAUSED when paused; any other player state leaves
							// its status unchanged.
							if (isPlaylistActive && isCurrentItem)
							{
								// Update the state of the current track
								CacheItem.CacheItemStatus status = null;
								if (audioService.isPlaying())
								{
									status = audioService.isRemotePlayback() ? CacheItem.CacheItemStatus.STREAMING :
											CacheItem.CacheItemStatus
											.PLAYING;
								}
								else if (audioService.isPaused())
								{
									status = CacheItem.CacheItemStatus.PAUSED;
								}
								if (status != null)
								{
									audioCacheService.setStatus(fromUri, status);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service there is no player state, so only the disk checks
					// run.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							// Verify that cache entries still match the files on external storage.
							if (audioCacheService.hasEntry(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									boolean isOnDisk = false;
									if (externalAvailable && isCachedOnDisk(audioCacheService, cacheItem.fileName))
									{
										isOnDisk = true;
									}
									if (!isOnDisk)
									{
										audioCacheService.setCached(fromUri, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									boolean isOnDisk = false;
									if (externalAvailable && isCachedOnDisk(audioCacheService, cacheItem.fileName))
									{
										isOnDisk = true;
									}
									if (isOnDisk)
									{
										audioCacheService.setCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Returned boxed; onPostExecute casts it back to Boolean.
			return updated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// A cancelled task leaves the list alone, since onStop may already have torn down the
			// services.
			if (!isCancelled())
			{
				if (updated)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * execute runs on AsyncTask's default executor, which runs tasks one after another on API 11
	 * and later.
	 */
	private void startCacheRefresh()
	{
		refreshTask = new CacheRefreshTask();
		if (refreshTask != null)
		{
			refreshTask.execute(new Void[0]);
		}
	}

	/**
	 * False without a cache service or for a null or empty file name.
	 */
	private boolean isCachedOnDisk(AudioCacheService audioCacheService, String fileName)
	{
		boolean result = false;
		if (audioCacheService != null)
		{
			if (fileName != null && fileName.length() > 0)
			{
				// The cache service turns the stored file name into a full path; only existence is
				// checked, not size or content.
				String filePath = audioCacheService.getFilePath(fileName);
				File file = new File(filePath);
				result = file.exists();
			}
		}
		return result;
	}

	/**
	 * Looks the view up on first use and does nothing when the layout lacks it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = findViewById(R.id.time_current);
		}
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Moves the seek bar and time text to the service position and reposts itself every second
	 * while playing, so the loop ends by itself once playback stops. STATE_CHANGED restarts it.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 shows "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * False whenever the service or the playlist is missing.
	 */
	private boolean isPlaylistActive()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Index of this class in activity_000_classes, found in onCreate; used for the fallback share
	 * text.
	 */
	int activityIndex = -1;

	/**
	 * pendingRequestCode and pendingItemIndex carry a set-as-sound request across permission
	 * dialogs and the settings screen; -1 means none.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	/**
	 * Grants continue with the stored pendingItemIndex, an empty result array means the request
	 * was cancelled, and the pending fields are cleared afterwards whatever the outcome or code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The decision is made by re-checking canWriteSettings rather than by resultCode; if writing
	 * is now allowed and a request is pending, the storage check follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{

			case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1)
					{
						if (pendingItemIndex != -1)
						{
							checkStoragePermission(pendingRequestCode, pendingItemIndex);
						}
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These codes travel through requestPermissions and the pending fields and select the sound
	 * type in checkStoragePermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Handles the player buttons. Play hands this playlist to the service at its current index (0
	 * without a playlist); next and previous go through the service when this playlist is the
	 * active one and otherwise only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.next:
				{
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.prev:
				{
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode;
					String message;
					// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
					// including a null one, switches to sequential.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(shuffleMode, message);
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing
					// each step; without a playlist it starts from OFF, so the first tap selects
					// ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					String message = null;
					switch (repeatMode)
					{
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, message);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, message);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, message);
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * The group id of a context-menu item selects the action while its item id carries the
	 * playlist index, which is how onContextItemSelected knows which episode was chosen.
	 */
	static final int
			MENU_GROUP_SET_AS_RINGTONE = 1,
			MENU_GROUP_SET_AS_NOTIFICATION = 2,
			MENU_GROUP_SET_AS_ALARM_SOUND = 3,
			MENU_GROUP_SHARE = 4,
			MENU_GROUP_GET_TRACK_INFO = 6,
			MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
			MENU_GROUP_DOWNLOAD_ONLY = 12,
			MENU_GROUP_CANCEL_DOWNLOAD = 13,
			MENU_GROUP_STREAM = 14,
			MENU_GROUP_PLAY_FROM_CONTEXT_MENU = 15,
			MENU_GROUP_PAUSE_FROM_CONTEXT_MENU = 16,
			MENU_GROUP_STOP_FROM_CONTEXT_MENU = 17,
			MENU_GROUP_REWIND_FROM_CONTEXT_MENU = 18,
			MENU_GROUP_DELETE_FROM_CONTEXT_MENU = 19;

	/**
	 * Negative indexes are ignored; otherwise the episode screen is opened for that index through
	 * the ad helper, with the playlist handed over through the manager's static slot.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast32596_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast32596_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityStarter(this, intent));
	}

	/**
	 * Builds the row's menu from its cache and player state. Remote items not yet cached get
	 * download, cancel-download, stream, pause, stop and rewind entries; local or cached items get
	 * play, pause, stop, rewind and delete. All of these need the cache service, and share is
	 * added whenever canShare is set.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		if (playlist != null && playlist.isValidIndex(itemId))
		{
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// This branch covers downloadable items with no local file that are not cached
				// yet.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.hasLocalFile()
						&& !audioCacheService.isCached(audioItem.uri))
				{
					if (cacheEnabled)
					{
						String fromUri = audioItem.uri;
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheItemStatus status = audioCacheService.getStatus(fromUri);
							// Downloading is offered unless the item is queued, downloading,
							// downloaded or playing; while streaming it stays offered but without
							// download-and-play.
							canDownload = (status != CacheItem.CacheItemStatus.QUEUED &&
									status != CacheItem.CacheItemStatus.DOWNLOADING &&
									status != CacheItem.CacheItemStatus.DOWNLOADED &&
									status != CacheItem.CacheItemStatus.PLAYING);
						}
						if (canDownload)
						{
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheItemStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD_ONLY, itemId, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the file is actually being downloaded.
					boolean isDownloading = audioCacheService != null
							&& audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
					if (isDownloading)
					{
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered under the same rule as downloading, except that an item
					// already streaming does not get it again.
					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheItemStatus status = audioCacheService.getStatus(audioItem.uri);
						canStream = (status != CacheItem.CacheItemStatus.STREAMING &&
								status != CacheItem.CacheItemStatus.DOWNLOADING &&
								status != CacheItem.CacheItemStatus.DOWNLOADED &&
								status != CacheItem.CacheItemStatus.PLAYING);
					}
					if (canStream)
					{
						menu.add(MENU_GROUP_STREAM, itemId, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind refer to the player, so they apply only when this
					// playlist is the one the service holds and the row is playable.
					boolean isPlayable = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isPlayable(itemId);
					if (isPlayable && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isPlayable && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						// When this row is not in the player, rewind is still offered if the cache
						// service holds progress above 0, and then only resets that stored
						// progress.
						menu.add(MENU_GROUP_REWIND_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isPlayable = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isPlayable(itemId);
					// playlist.state is copied from the service by applyPlaylist.
					AudioService.PlayerState playerState = playlist.state;
					if (!isPlayable || playerState != AudioService.PlayerState.Playing)
					{
						menu.add(MENU_GROUP_PLAY_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isPlayable)
					{
						// Pause is offered while playing or still preparing, and stop in any state
						// but stopped.
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(MENU_GROUP_STOP_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && audioCacheService.isCached(audioItem.uri))
					{
						menu.add(MENU_GROUP_DELETE_FROM_CONTEXT_MENU, itemId, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (canShare)
			{
				menu.add(MENU_GROUP_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Created during construction, so it posts to the main thread; track-info callbacks use it to
	 * touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * An item id of -1 goes to the superclass. Get-track-info only opens the wait dialog, whose
	 * preparation does the work; set-as-sound groups go through the write-settings grant and then
	 * the storage permission; the other groups act on the episode at the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_GET_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					trackInfoItem = audioItem;
					showDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent;
		switch (groupId)
		{
			case MENU_GROUP_SET_AS_RINGTONE:
			{
				if (canSetRingtone)
				{
					// Writing system settings is checked first; only then is the storage
					// permission asked for, and both steps carry the same code and index.
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SET_AS_NOTIFICATION:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SET_AS_ALARM_SOUND:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE:
			{
				if (canShare)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, ActivityTitles.forIndex(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// A new request code per download keeps each pending play intent distinct,
						// so two queued downloads do not share extras.
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title,
								requestCode);
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							// Without a bound cache service the request is sent as a DOWNLOAD
							// intent carrying the same pending play intent, which starts the
							// service if needed.
							intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", true);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false);
						}
						else
						{
							intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY_FROM_CONTEXT_MENU:
			{
				// Streaming and playing share one path; playTrack resumes from any stored
				// progress.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE_FROM_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP_FROM_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_REWIND_FROM_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// For the track loaded in the player, rewind seeks to 0 and also resets stored
					// progress so a later play does not resume mid-track.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						// For other tracks only the stored resume point is reset.
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_FROM_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deletion goes through the bound service when available, otherwise
							// through a DELETE intent to the cache service.
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Reads the default play mode, binds the audio service once, starts and binds the cache
	 * service once (or reloads its cache files when already bound) and registers each of the four
	 * receivers that is not yet registered. onStop must mirror every step, or the next onStart
	 * will skip it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		seekBar = findViewById(R.id.seekbar);

		if (!audioBound)
		{
			// A bind already in flight is not repeated; the connection callback finishes it.
			if (!audioBindRequested)
			{
				audioBindRequested = true;
				Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound)
		{
			if (!cacheServiceStarted)
			{
				cacheServiceStarted = true;
				Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.START", null,
						getApplicationContext(), AudioCacheService.class);
				startService(intent);
				// BIND_ADJUST_WITH_ACTIVITY lets the cache service's process priority follow this
				// activity's visibility.
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
			}
		}
		else
		{
			// An already bound service reloads both cache files so entries changed elsewhere show
			// up.
			if (audioCacheService != null)
			{
				audioCacheService.loadCache("audio_cache.dat");
				audioCacheService.mergeCache("Podcast32596_cache.dat");
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixronia.alroqia_char3iya_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixronia.alroqia_char3iya_mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixronia.alroqia_char3iya_mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixronia.alroqia_char3iya_mp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sends the manager a save request for the JSON file; the PLAYLIST_SAVED broadcast that may
	 * follow is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.action.SAVE", null, this,
				Podcast32596_PlaylistManager.class);
		intent.putExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.FILENAME", "Podcast32596_playlist.json");

		// The playlist is handed to the manager directly rather than as an intent extra.
		Podcast32596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Tears down in dependency order: save the playlist unless the manager is already saving or
	 * expanding, cancel the cache refresh, unbind the audio service, detach the adapter from the
	 * cache service, request a cache save, unbind the cache service, unregister all four
	 * receivers, forget cached views and stop the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Podcast32596_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Both flags are reset so that the next onStart binds again. A binding whose connection has
		// not arrived yet is released as well.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheControl(null);
		}

		// Runs while audioCacheService is still set, because the block below sets it to null.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels a pending info fetch so its callback does not try to show dialogs on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the audio_main layout, which holds the list, seek bar, time and title views used
	 * throughout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Remembers the text for the instance state and shows it in the track title view when present.
	 */
	private void setStatusText(String message)
	{
		this.statusText = message;
		if (trackTitleText == null)
		{
			trackTitleText = findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(message);
		}
	}

	/**
	 * Redraws the list on status changes, toasts when a file of this playlist was deleted,
	 * restarts the cache refresh when either of this activity's two cache files finished loading,
	 * and toasts cache errors with a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOf(fromUri);
						if (index != -1)
						{
							Toast.makeText(Podcast32596.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
				if (fileName != null)
				{
					// Only the shared cache file and this podcast's cache file trigger a refresh;
					// other files loaded by the service are ignored here.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast32596_cache.dat"))
					{
						startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast32596.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while this playlist is not the one in the service. A state change
	 * while playing sets the seek bar range to the track duration and restarts the seek loop,
	 * position broadcasts move the bar directly, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}
			if ("com.ixronia.alroqia_char3iya_mp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.STATE");
				intent.getIntExtra("com.ixronia.alroqia_char3iya_mp3.extra.PLAYER_TYPE", 0);
				if (seekBar != null && audioService.isPlaying())
				{
					seekBar.setMax(audioService.getDuration());
					// Removing pending callbacks before posting keeps a single seek loop running.
					seekBar.removeCallbacks(seekUpdater);
					seekBar.post(seekUpdater);
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.ixronia.alroqia_char3iya_mp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatTime(position));
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, reset repeat to OFF, keep the current
	 * shuffle order, reconcile it with the service, rebuild the list and let the service take it
	 * when it had none or the same one. LOADED also saves at once; NOT_LOADED falls back to
	 * expanding; EXPANDED and ERROR_EXPANDING stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist field, before it is replaced below.
				boolean serviceTakesPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
					{
						serviceTakesPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the previous playlist's order carries over
				// to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast32596_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyPlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean serviceTakesPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
					{
						serviceTakesPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast32596_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyPlaylist(playlist);
					updateAdapter();
					if (serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the status string is not a
					// ServiceStatus name.
					ServiceStatus status = ServiceStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							// nothing to do
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Callers assign the field first, so this.playlist and the argument are the same object here.
	 * When the service's playlist differs in any compared field but still describes the same
	 * playlist, the service's current track is selected in the new one, found by its stored index,
	 * then by item equality and finally by uri. A service playlist that is a different playlist
	 * returns early without a hand-over; otherwise the service takes this playlist.
	 */
	private void applyPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.init();
				Playlist current = this.playlist;
				boolean sameValues = true;
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						// Fields compared: source type, id, default repeat, folder, play order,
						// titles, repeat mode, descriptions, items and item class name.
						sameValues =
								Equals.equal(servicePlaylist.sourceType, current.sourceType) &&
								Equals.equal(servicePlaylist.id, current.id) &&
								Equals.equal(servicePlaylist.defaultRepeat, current.defaultRepeat) &&
								Equals.equal(servicePlaylist.folder, current.folder) &&
								Equals.equal(servicePlaylist.playOrder, current.playOrder) &&
								Equals.equal(servicePlaylist.titles, current.titles) &&
								Equals.equal(servicePlaylist.repeatMode, current.repeatMode) &&
								Equals.equal(servicePlaylist.descriptions, current.descriptions) &&
								Equals.equal(servicePlaylist.items, current.items) &&
								Equals.equal(servicePlaylist.itemClassName, current.itemClassName);
					}
					else
					{
						sameValues = false;
					}
				}
				if (!sameValues)
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}
					// Keep the service's current track selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the item the
					// service is playing.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							int currentTrack = -1;
							if (playlist.items != null && audioItem != null)
							{
								int count = playlist.items.size();
								for (int j = 0; j < count; j++)
								{
									if (audioItem.equals(playlist.items.get(j)))
									{
										currentTrack = j;
										break;
									}
								}
							}
							if (currentTrack == -1)
							{
								// Falls back to a uri match when no item is equal, as after a
								// reload creates new item objects.
								currentTrack = playlist.indexOf(audioItem.uri);
							}
							index = currentTrack;
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the playlist's selection unchanged.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The list shows the service's player state only when the service had a playlist.
				playlist.state = audioService.getState();
			}

			// Also reached when the service had no playlist, which then simply adopts this one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day age limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reload();
			ServiceStatus status = Podcast32596_PlaylistManager.readStatus(this);
			if (status == ServiceStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == ServiceStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Records what onCreate needs to rebuild the dialogs and toolbar state: an info fetch in
	 * progress, the dialog texts and scroll, the refresh flags, whether the playlist is
	 * expandable, and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// This key must match the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll position is read here because infoScrollY is otherwise only set
				// when new info arrives.
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no autoplay, and it is
	 * reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets up the list, finds this class's index, restores dialog and refresh state from a bundle,
	 * reads the autoplay request and then obtains a playlist: through the manager for expandable
	 * sources, or built directly otherwise. While the manager is already loading, only the refresh
	 * flags and animation are restored and the loaded playlist arrives later by broadcast.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32596_activity_title);

		// The toggle runs only while the time view has been looked up.
		statusBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentText != null)
				{
					if (statusBlinkVisible)
					{
						timeCurrentText.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentText.setVisibility(View.INVISIBLE);
					}
					statusBlinkVisible = !statusBlinkVisible;
				}
			}
		});

		recyclerView = findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, which lets it skip relayout of the
		// whole view.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// activityIndex is the position of this class in activity_000_classes. For example, entry
		// "Podcast32596" matches "com.ixronia.alroqia_char3iya_mp3.Podcast32596". It stays -1
		// when no entry matches.
		if (activityIndex == -1)
		{
			String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";

			int index = -1;
			for (int i = 0; i < classNames.length; i++)
			{
				if (className.equals(packagePrefix + classNames[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// showingInfo is also forced true when a fetch was in progress, so either case loads the
		// playlist with a zero age limit below.
		boolean showingInfo;
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Defaults to -1, meaning no track should start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstTrack = false;
		// A new load is started only when the manager is not already loading, so recreation during
		// a load does not request it twice.
		if (!Podcast32596_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasExpandableSource(this);
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// 0 is passed instead of a day while track info is being shown or fetched.
				if (showingTrackInfo || showingInfo)
				{
					maxAgeMillis = 0L;
				}
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
				Playlist.Builder contextBuilder = builder.withContext(this);
				contextBuilder.sourceType = Playlist.SourceType.MANUAL;
				contextBuilder.shuffleMode = getShuffleMode();
				contextBuilder.repeatMode = Playlist.RepeatMode.OFF;
				contextBuilder.itemClassName = "com.ixronia.alroqia_char3iya_mp3.Podcast32596_Episode";
				playlist = contextBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// After recreation the flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasExpandableSource(this);
				needRefresh = playlistExpandable;
			}
			if (Podcast32596_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

}
