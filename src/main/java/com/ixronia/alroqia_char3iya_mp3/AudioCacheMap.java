/*
 * Keeps one CacheItem per episode uri in insertion order, holding its progress, status, cached
 * flag and file path. Setters create the entry on demand. Status changes go to statusListener, and
 * deletions of replaced files go to entryListener. loadFrom and saveTo move the whole map to and
 * from an app-private file in a fixed binary layout, and mergeFrom folds another map's knowledge
 * into this one.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries, keyed by episode uri. Each entry records whether the episode is
 * downloaded, where its file is, its status and its saved playback position. The loader and saver
 * services use it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheEntryListener {
        /**
         * Reports a file that the map deleted because its entry moved to another file.
         */
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared placeholder, meant to be replaced by a map of one's own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are public fields set after construction. Each use reads the field once into
     * a local, so a concurrent reset to null cannot slip between the null check and the call.
     */
    public CacheEntryListener entryListener;
    public AudioCacheControl.StatusListener statusListener;

    /**
     * A LinkedHashMap keeps insertion order, so saveTo writes entries in the order they were first
     * added and loadFrom restores that order.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheEntryListener entryListener) {
        this.entryListener = entryListener;
    }

    /**
     * The key doubles as the item's fileName, which loadFrom and mergeFrom use as the key when
     * rebuilding or merging entries, so the two must stay equal.
     */
    private CacheItem getOrCreate(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = uri;
            entries.put(uri, item);
        }
        return item;
    }

    /**
     * Copies hand out snapshots, so a caller outside the lock never sees or changes a live entry.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.path = item.path;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Sets the status and tells statusListener when it changed.
     */
    private void changeStatus(String uri, CacheItem item, CacheItem.CacheItemStatus status) {
        // Only a real change notifies. The listener is called while the map's lock is held,
        // because every caller is synchronized.
        if (item.status != status) {
            item.status = status;
            AudioCacheControl.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * The saved playback position, -1 when there is none.
     */
    public synchronized int getProgress(String uri) {
        CacheItem item = entries.get(uri);
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        // Like the other setters, this creates an entry for an unknown uri.
        getOrCreate(uri).progress = progress;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        CacheItem item = entries.get(uri);
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheItemStatus status) {
        changeStatus(uri, getOrCreate(uri), status);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = getOrCreate(uri);
        item.progress = progress;
        changeStatus(uri, item, status);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = entries.get(uri);
        return (item != null) && item.cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        getOrCreate(uri).cached = cached;
    }

    public synchronized boolean hasEntry(String uri) {
        return entries.containsKey(uri);
    }

    /**
     * The entry's file path, "" when there is none.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = entries.get(uri);
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    /**
     * Points the entry at a new file. When it pointed at another file that exists, that file is
     * deleted and the outcome reported to entryListener. A new path is not downloaded yet, so the
     * entry is no longer cached.
     */
    public synchronized void setFilePath(final String uri, String path) {
        CacheItem item = getOrCreate(uri);
        final String oldPath = item.path;
        // A null path, or the one already stored, leaves the entry and its cached flag untouched.
        if ((path == null) || path.equals(oldPath))
            return;
        item.path = path;
        item.cached = false;
        // Nothing is deleted when there was no old path, when it was "" (as loadFrom gives for a
        // missing path), or when the file is already gone.
        if ((oldPath != null) && (oldPath.length() > 0) && new File(oldPath).exists()) {
            // uri and oldPath are final so the callback can report them once FileDeleteTask gives
            // its result; entryListener is read at that time, not now.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onResult(boolean success) {
                    CacheEntryListener listener = entryListener;
                    if (listener != null) {
                        listener.onDeleted(uri, oldPath, success);
                    }
                }
            });
            task.execute(oldPath);
        }
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = entries.get(uri);
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        // Not synchronized, because it reads no map state.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/com.ixronia.alroqia_char3iya_mp3/audio_cache";
    }

    /**
     * A new path in getDirectory() named after the uri's last path segment. A name that is taken,
     * by a file or by another entry, gets "-1", "-2", ... before its extension.
     */
    public synchronized String createFilePath(String uri) {
        // For a uri ending in /ep1.mp3, the name is ep1.mp3, the base ep1 and the extension .mp3.
        // If that path is taken, the loop tries ep1-1.mp3, then ep1-2.mp3, and so on. A uri with
        // no last segment is named audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        // The last segment comes back decoded, so it may hold separators; replacing them keeps the
        // file directly inside the directory.
        name = name.replace('/', '_').replace('\\', '_');
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the name: .mp3 has no extension and becomes
        // .mp3-1 when taken.
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String directory = getDirectory();
        String path = directory + "/" + name;
        for (int i = 1; isPathTaken(uri, path); i++) {
            path = directory + "/" + base + "-" + i + extension;
        }
        return path;
    }

    /**
     * Runs under createFilePath's lock. The uri's own entry is skipped, so a uri may get back the
     * path it already holds when that file does not exist.
     */
    private boolean isPathTaken(String uri, String path) {
        if (new File(path).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    /**
     * Synchronized on the map being copied; mergeFrom calls it on the other map, so it briefly
     * holds both locks.
     */
    private synchronized List<CacheItem> copyEntries() {
        List<CacheItem> list = new ArrayList<CacheItem>(entries.size());
        for (CacheItem item : entries.values()) {
            list.add(copyOf(item));
        }
        return list;
    }

    /**
     * Copies the entries of other into this map. For a key in both, what other's entry knows wins:
     * its status unless NONE, its progress unless -1, and its path and cached flag when it has a
     * path. No listener is called.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Works on snapshots of other, so the items put into this map are copies and later changes
        // to other do not leak in.
        for (CacheItem item : other.copyEntries()) {
            CacheItem own = entries.get(item.fileName);
            if (own == null) {
                entries.put(item.fileName, item);
                continue;
            }
            // For example, if this entry has progress 30000 and other's has progress -1, status
            // NONE and path "", this entry keeps all its values.
            if (item.status != CacheItem.CacheItemStatus.NONE)
                own.status = item.status;
            if (item.progress != -1)
                own.progress = item.progress;
            // cached describes the file at path, so the two are taken together.
            if ((item.path != null) && (item.path.length() > 0)) {
                own.path = item.path;
                own.cached = item.cached;
            }
        }
    }

    /**
     * Replaces the entries with those in the app-private file. Throws FileNotFoundException when
     * the file does not exist and IOException when it cannot be read.
     */
    public void loadFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
            // Layout: an int count, then for each entry fileName (UTF), cached (boolean), status
            // name (UTF), path (UTF) and progress (int). This is the same order saveTo writes.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    // An unknown status name becomes an IOException, so a caller treats it like
                    // any unreadable file.
                    item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status", e);
                }
                item.path = in.readUTF();
                item.progress = in.readInt();
                loaded.put(item.fileName, item);
            }
            // Entries are read into a separate map first, so a failed read leaves this map as it
            // was. The lock is held only for the swap, not for the file I/O.
            synchronized (this) {
                entries.clear();
                entries.putAll(loaded);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes all entries to the app-private file, replacing its contents.
     */
    public void saveTo(Context context, String filename) throws IOException {
        // The entries are snapshotted under the lock and then written without it, so other threads
        // are not blocked during the I/O.
        List<CacheItem> items = copyEntries();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items) {
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                // A null path is stored as "", so it comes back as "" after loadFrom.
                out.writeUTF(item.path != null ? item.path : "");
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
