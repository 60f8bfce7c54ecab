/*
 * Holds a podcast's episode list with the selected index and the shuffle and repeat settings, and
 * moves that index through advance and previous. EpisodeAdapter reads its state field to label the
 * current row. Instances come by three routes: Builder for an empty list, Expander for the bundled
 * resource arrays, and Loader, whose loadFrom result the Loader constructor copies. Loader and
 * Expander keep volatile state fields so another thread can see progress or a cancel.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of a podcast screen and the track the player is on. Builder makes an empty one,
 * Expander fills one from the resource arrays, and Loader saves it to and reads it from an
 * app-private JSON file.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum SourceType
	{
		MANUAL, RESOURCES
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	/**
	 * Created lazily by init, which advance also calls, so shuffling works even if init was never
	 * called first.
	 */
	private static Random random;

	public String id;
	public String title;
	public String description;
	public String author;
	public String link;
	/**
	 * The assets folder of ASSET items, "" for the assets root.
	 */
	public String folder = "";
	public String itemClassName;
	public String activityClassName;
	public String classSuffix = "";
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<String> titles;
	public List<String> descriptions;
	public SourceType sourceType;
	public RepeatMode defaultRepeat;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
	/**
	 * Neither written by Loader.saveTo nor copied by the Loader constructor, so a loaded playlist
	 * always starts as Stopped.
	 */
	public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	/**
	 * -1 when no track is selected.
	 */
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * Builds the playlist that loader read with loadFrom.
	 */
	public Playlist(Loader loader, Context context)
	{
		Playlist p = loader.playlist;
		id = p.id;
		title = p.title;
		description = p.description;
		author = p.author;
		link = p.link;
		folder = p.folder;
		itemClassName = p.itemClassName;
		activityClassName = p.activityClassName;
		classSuffix = p.classSuffix;
		items = p.items;
		titles = p.titles;
		descriptions = p.descriptions;
		sourceType = p.sourceType;
		defaultRepeat = p.defaultRepeat;
		repeatMode = p.repeatMode;
		playOrder = p.playOrder;
		currentIndex = p.currentIndex;
	}

	/**
	 * Sets up what shuffling needs.
	 */
	public static void init()
	{
		if (random == null)
		{
			random = new Random();
		}
	}

	/**
	 * True when R.array.Podcast32596_track_files holds any entry.
	 */
	public static boolean hasExpandableSource(Context context)
	{
		return context.getResources().getStringArray(R.array.Podcast32596_track_files).length > 0;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * True when index names an item that has a uri to play.
	 */
	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		// A null or empty uri leaves an item listed but unplayable.
		return item != null && item.uri != null && item.uri.length() > 0;
	}

	/**
	 * Null when index is out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * The index is taken as given, even when no item is there.
	 */
	public void setCurrentIndex(int index)
	{
		// Callers must range-check: for a bad index getCurrentItem returns null, and advance moves
		// on from the index as it is.
		currentIndex = index;
	}

	/**
	 * Null when index is out of range.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The index of the first item with this uri, or -1.
	 */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Equals.equal lets a null uri match an item whose uri is null.
			if (Equals.equal(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track by repeatMode and playOrder. A track that ended under ONE_TRACK is
	 * played again. SHUFFLE picks another index at random. After the last track ALL_TRACKS wraps to
	 * the first; otherwise there is no next track and false is returned with the index unchanged.
	 */
	public boolean advance(AdvanceReason reason)
	{
		int size = items.size();
		if (size == 0)
		{
			return false;
		}
		// Only a natural track end repeats under ONE_TRACK; a manual skip falls through and moves
		// on as below.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		// SHUFFLE ignores repeatMode and never reports an end while size > 1. A one-item list
		// falls through to sequential order, so at index 0 it returns false unless ALL_TRACKS
		// wraps it.
		if (playOrder == ShuffleMode.SHUFFLE && size > 1)
		{
			init();
			// Skipping the current index leaves size - 1 choices; with no current track all are.
			int next = random.nextInt(currentIndex >= 0 ? size - 1 : size);
			// Example: size 5, current 2: nextInt(4) gives 0 to 3, and 2 and 3 shift up to 3 and
			// 4, so each other track is equally likely and 2 never repeats.
			if (currentIndex >= 0 && next >= currentIndex)
			{
				next++;
			}
			currentIndex = next;
			return true;
		}
		// With no current track (-1) the sequential path starts at 0.
		int next = currentIndex + 1;
		if (next >= size)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Moves one track back. At the first track ALL_TRACKS wraps to the last; otherwise the index
	 * stays and false is returned.
	 */
	public boolean previous()
	{
		int size = items.size();
		if (size == 0)
		{
			return false;
		}
		// Also covers -1, no track selected.
		if (currentIndex <= 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			currentIndex = size - 1;
			return true;
		}
		// Math.min pulls an index past the end back onto the list: current 7 in a 5-item list
		// moves to 4, the last item.
		currentIndex = Math.min(currentIndex, size) - 1;
		return true;
	}

	/**
	 * Same identity: both have the same id.
	 */
	public boolean isSameAs(Playlist other)
	{
		// Two playlists whose ids are both null count as the same.
		return other != null && Equals.equal(id, other.id);
	}

	/**
	 * Makes an empty playlist.
	 */
	public static class Builder
	{
		public String id;
		public SourceType sourceType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String itemClassName;

		public Builder(Context context)
		{
		}

		public Builder withContext(Context context)
		{
			return this;
		}

		public Playlist build()
		{
			// build also sets defaultRepeat to the same value as repeatMode, and activityClassName
			// to itemClassName.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.sourceType = sourceType;
			playlist.playOrder = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.defaultRepeat = repeatMode;
			playlist.itemClassName = itemClassName;
			playlist.activityClassName = itemClassName;
			if (itemClassName != null)
			{
				// Keeps the part after the last dot: a.b.EpisodeActivity gives EpisodeActivity,
				// and a name with no dot is kept whole, since lastIndexOf returns -1.
				playlist.classSuffix = itemClassName.substring(itemClassName.lastIndexOf('.') + 1);
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist, with the time of saving, as UTF-8 JSON, and reads such a file back.
	 */
	public static class Loader
	{
		public enum SaveState
		{
			SAVE_NOT_STARTED, SAVE_STARTED, SAVE_SUCCEEDED, SAVE_FAILED, SAVE_CANCELED
		}

		public long savedTimeMillis;
		/**
		 * Volatile so a state set on one thread is seen by another checking isCancelled.
		 */
		public volatile SaveState saveState = SaveState.SAVE_NOT_STARTED;
		/**
		 * Set by the Loader(Playlist) constructor or by a successful loadFrom; saveTo and the
		 * Playlist(Loader) constructor need it non-null.
		 */
		private Playlist playlist;

		public Loader()
		{
		}

		public Loader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return saveState == SaveState.SAVE_CANCELED;
		}

		/**
		 * Reads the app-private file. FileNotFoundException when it is absent, IOException when it
		 * cannot be read or does not hold a saved playlist.
		 */
		public void loadFrom(Context context, String filename) throws IOException
		{
			// The whole file is read into memory before parsing, since JSONObject needs the
			// complete text.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, n);
				}
			}
			finally
			{
				// Closed before parsing, so a JSON error still releases the file.
				in.close();
			}
			try
			{
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = getString(json, "id");
				p.title = getString(json, "title");
				p.description = getString(json, "description");
				p.author = getString(json, "author");
				p.link = getString(json, "link");
				p.folder = getString(json, "folder");
				p.itemClassName = getString(json, "itemClassName");
				p.activityClassName = getString(json, "activityClassName");
				p.classSuffix = getString(json, "classSuffix");
				p.titles = getStrings(json, "titles");
				p.descriptions = getStrings(json, "descriptions");
				String name = getString(json, "sourceType");
				// Optional keys come back null from getString and give null enums; an unknown name
				// makes valueOf throw IllegalArgumentException, reported below as an unreadable
				// file.
				p.sourceType = name == null ? null : SourceType.valueOf(name);
				name = getString(json, "defaultRepeat");
				p.defaultRepeat = name == null ? null : RepeatMode.valueOf(name);
				// These keys are required: a missing one makes getString, getInt or getJSONArray
				// throw JSONException.
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playOrder = ShuffleMode.valueOf(json.getString("playOrder"));
				p.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(getString(o, "uri"), getString(o, "title"),
							getString(o, "description"), AudioItem.Source.valueOf(o.getString("source")));
					item.artist = getString(o, "artist");
					item.album = getString(o, "album");
					item.lastModified = getString(o, "lastModified");
					item.duration = o.getInt("duration");
					p.items.add(item);
				}
				savedTimeMillis = json.getLong("savedTimeMillis");
				// Assigned last, so a failed read leaves the loader's previous playlist and
				// savedTimeMillis untouched.
				playlist = p;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/**
		 * Writes the playlist and the time of saving. The stream is left open.
		 */
		public void saveTo(DataOutputStream out) throws IOException
		{
			// The time is taken before writing but stored in savedTimeMillis only after the bytes
			// are written, so a failed save keeps the previous value.
			long now = System.currentTimeMillis();
			Playlist p = playlist;
			try
			{
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", now);
				json.put("id", p.id);
				json.put("title", p.title);
				json.put("description", p.description);
				json.put("author", p.author);
				json.put("link", p.link);
				json.put("folder", p.folder);
				json.put("itemClassName", p.itemClassName);
				json.put("activityClassName", p.activityClassName);
				json.put("classSuffix", p.classSuffix);
				if (p.titles != null)
				{
					json.put("titles", new JSONArray(p.titles));
				}
				if (p.descriptions != null)
				{
					json.put("descriptions", new JSONArray(p.descriptions));
				}
				if (p.sourceType != null)
				{
					json.put("sourceType", p.sourceType.name());
				}
				if (p.defaultRepeat != null)
				{
					json.put("defaultRepeat", p.defaultRepeat.name());
				}
				// repeatMode, playOrder and each item's source must be non-null, because name() is
				// called on them; loadFrom requires them too.
				json.put("repeatMode", p.repeatMode.name());
				json.put("playOrder", p.playOrder.name());
				// The index is saved as it is, including -1 for no selection.
				json.put("currentIndex", p.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("lastModified", item.lastModified);
					o.put("duration", item.duration);
					o.put("source", item.source.name());
					array.put(o);
				}
				json.put("items", array);
				// No length or end marker is written, and loadFrom parses the whole file, so the
				// stream must hold nothing else.
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			savedTimeMillis = now;
		}

		/**
		 * Null when the key is absent (put leaves out null values).
		 */
		private static String getString(JSONObject json, String key) throws JSONException
		{
			return json.has(key) ? json.getString(key) : null;
		}

		private static List<String> getStrings(JSONObject json, String key) throws JSONException
		{
			if (!json.has(key))
			{
				return null;
			}
			// A present key that is not an array throws JSONException, which loadFrom turns into
			// IOException.
			JSONArray array = json.getJSONArray(key);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++)
			{
				list.add(array.getString(i));
			}
			return list;
		}
	}

	/**
	 * Turns the resource arrays into items, appended to the list it was given.
	 */
	public static class Expander
	{
		public enum ExpandState
		{
			EXPAND_NOT_STARTED, EXPAND_STARTED, EXPAND_SUCCEEDED, EXPAND_FAILED, EXPAND_CANCELLED
		}

		public String title;
		public String description;
		public String author;
		public String link;
		public volatile ExpandState expandState = ExpandState.EXPAND_NOT_STARTED;
		private final String id;
		/**
		 * The caller's list, appended to in place; toPlaylist hands this same list to the
		 * playlist.
		 */
		private final List<AudioItem> items;

		public Expander(String id, List<AudioItem> items)
		{
			this.id = id;
			this.items = items;
		}

		public void cancel()
		{
			expandState = ExpandState.EXPAND_CANCELLED;
		}

		public boolean isCancelled()
		{
			return expandState == ExpandState.EXPAND_CANCELLED;
		}

		/**
		 * Appends one item per index of files; types holds AudioItem.Source names. Stops when
		 * cancelled. Arrays that do not match, or an unknown type name, fail the expansion.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel before the call wins: nothing is added and the state stays CANCELLED.
			if (isCancelled())
			{
				return this;
			}
			expandState = ExpandState.EXPAND_STARTED;
			try
			{
				// Checking isCancelled on each pass lets cancel from another thread stop the loop;
				// items already added stay in the list.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
				}
			}
			catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e)
			{
				// Example: 3 files but 2 titles appends two items, then index 2 throws and the
				// state becomes FAILED; those two items are not removed.
				expandState = ExpandState.EXPAND_FAILED;
				return this;
			}
			// A cancel during the loop keeps CANCELLED instead of being overwritten with
			// SUCCEEDED.
			if (!isCancelled())
			{
				expandState = ExpandState.EXPAND_SUCCEEDED;
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when expanding was cancelled or failed.
		 */
		public Playlist toPlaylist()
		{
			if (expandState != ExpandState.EXPAND_SUCCEEDED)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			// Repeat and order keep the defaults OFF and SEQUENTIAL, and defaultRepeat stays null.
			playlist.sourceType = SourceType.RESOURCES;
			playlist.items = items;
			return playlist;
		}
	}
}
