/*
 * Keeps one audio cache map in memory as the current cache, runs background services that load,
 * save, merge and update cache files and download audio, and passes their results on to the rest
 * of the app as local broadcasts. Callers use the public methods or send actions to
 * onStartCommand; these start worker services with intents. The replies come back to four
 * receivers registered in onCreate. Those receivers update the current map, the download counter
 * and the pending load or save names, then broadcast again under the AudioCache action names. A
 * static registry maps filenames to map objects so a map can be looked up by name through
 * getCacheMap. Status changes stamp lastChangeTime, and a confirmed save moves lastSaveTime
 * forward; unsaved changes are saved when the last download ends, when the service is destroyed,
 * or when a save is requested.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by passing item queries and updates to whichever map is current in
 * cacheMap. It also runs as a foreground service while downloads are counted in activeDownloads.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the cache file whose map is current; it stays empty until switchCache sets it.
     * Download and cancel intents carry it so replies can be matched to the active cache.
     */
    private String currentFilename = "";
    /**
     * Name of a cache file to load once the pending save ends; startLoader and the loader and
     * saver receivers reset it to empty when they handle that name.
     */
    private String queuedFilename = "";

    /**
     * Static, so it outlives a single service instance. It is created lazily in registerCacheMap
     * as a ConcurrentHashMap, and onDestroy detaches this service's listeners from every map it
     * holds.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    // Remembers that a cache file does not exist so it is not merged again.
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are skipped. The flag is stored under "notfound_" plus the name in
        // the private "AudioCacheService" preferences, the same key mergeCache reads; for example,
        // "a.cache" becomes "notfound_a.cache".
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    // apply writes the flag in the background without waiting for the result.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passed to every map this service creates and attached again to maps reused by switchCache or
     * finishMerge. It turns a deletion reported by a map into a DELETED broadcast, or into an
     * ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.CacheEntryListener deleteListener = new AudioCacheMap.CacheEntryListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already set when this initializer runs; placing
     * this field first would pass null. onCreate replaces this map if it is null or EMPTY and
     * attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Optional callback. When it is non-null, statusListener calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Uris whose download this service is tracking. The set is created on first add and set back
     * to null once it is emptied, so isDownloading must allow for null.
     */
    private Set<String> downloadingUris;
    /**
     * Each startDownload call that gets past the early "already downloading" return adds one.
     * Finished, cancelled and failed downloads subtract one through decrementDownloads, which
     * never lets the count drop below zero.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; the broadcast helpers and receiver registration need onCreate to have run
     * first.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Names of the load and save now running; starting the same name again is skipped. Both are
     * reset to empty in onCreate and onDestroy and cleared when the matching reply arrives.
     */
    private String pendingLoadName;
    private String pendingSaveName;
    /**
     * Times in milliseconds from System.currentTimeMillis. lastChangeTime is stamped by status
     * changes and loads, lastSaveTime is copied from saveRequestTime when a save is confirmed, and
     * saveRequestTime is stamped when a save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveRequestTime;

    private NotificationManager notificationManager;

    /**
     * Created once and reused, so progress updates change the same foreground notification instead
     * of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Does nothing for a null context. With a live instance it saves directly, but only if
     * something changed. Without one it starts the service with SAVE_CACHE and ONLY_IF_CHANGED
     * set; the intent has no FILENAME, so onStartCommand falls back to currentFilename.
     */
    static void requestSave(Context context, AudioCacheService service ) {
        if (context == null)
            return;
        if (service != null) {
            service.saveIfChanged();
        }  else {
            Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater. All three
     * strings must be non-empty or nothing is sent; AudioCacheUpdaterReceiver handles the reply.
     */
    private void requestSetDownloaded(String filename, String uri, String toPath, Intent downloadIntent) {
        if ((filename == null) || (filename.isEmpty()))
            return;
        if ((uri == null) || (uri.isEmpty()))
            return;
        if ((toPath == null) || (toPath.isEmpty()))
            return;
        Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first so
            // the three putExtra calls below overwrite any extra with the same key.
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.KEY", uri);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.PATH", toPath);

        // ContextCompat calls startForegroundService on API 26 and above and startService on older
        // versions.
        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * An empty or null name is ignored, and a null map removes the entry for that name. The
     * registry is created here on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() == 0))
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Saves currentFilename, and only while lastChangeTime is newer than lastSaveTime.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A null map or an empty name is ignored. A name that equals pendingSaveName is also dropped
     * while that save runs; its changes are still newer than the confirmed request time, so a
     * later saveIfChanged picks them up.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0) || (cacheMap == null))
            return;
        if (filename.equals(pendingSaveName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so it can be found by
        // filename through getCacheMap while the save runs.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
        pendingSaveName = filename;
        // The saver receiver copies this time into lastSaveTime when SAVED arrives for the same
        // name.
        saveRequestTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for the name unless a load for that name is already pending. Unlike
     * the saver it is started with startService, not as a foreground service.
     */
    final void startLoader(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (filename.equals(pendingLoadName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
        pendingLoadName = filename;
        startService(intent);
        // A queued name that is now being loaded no longer needs to wait.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is registered
     * under the name.
     */
    static public AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set; the loader
     * receiver then calls finishMerge. Files already marked not found and the current file are
     * skipped.
     */
    public final void mergeCache(String filename)
    {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound)
            return;
        // Merging the current file into itself is refused here, and finishMerge refuses it again.
        if (filename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * If the name equals currentFilename, nothing happens. If another file is current, it is
     * registered and saved, and then the new name is switched in without copying entries. If no
     * file is current yet, entries gathered so far are copied into the new map. For example, with
     * currentFilename "" and three entries, loadCache("a") calls switchCache("a", true), so the
     * map for "a" starts with those three entries and a load begins.
     */
    public final void loadCache(String filename)
    {
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                saveToCache(currentFilename);
            } else {
                switchCache(filename, true);
                return;
            }
        }
        // Also reached when cacheMap is null; there are no old entries to copy in that case.
        switchCache(filename, false);
    }

    private void switchCache(String filename, boolean copyEntries)
    {
        // If a map is already registered under this name, it is reused and the service listeners
        // are attached to it. Otherwise a new map is registered, holding the old map's entries when
        // copyEntries is set, and a load is started in the background. In both cases
        // currentFilename changes right away, before any load finishes.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap != null) {
            // onDestroy sets the listeners of every registered map to null, so they are attached
            // again before a registered map is reused.
            newCacheMap.entryListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            if (copyEntries && (cacheMap != null) && (newCacheMap != cacheMap)) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        } else {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if (copyEntries && (oldCacheMap != null)) {
                cacheMap.mergeFrom(oldCacheMap);
            }
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        // Set last so that getCacheMap and the copy above still see the previous map and name.
        currentFilename = filename;
    }

    /**
     * All broadcasts here go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process with a matching filter get them.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * ERROR_MESSAGE or FROM_URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by deleteListener and by the delete callback in deleteCachedFile, with the uri and
     * the path that was removed.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", uri);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until a save
     * requested after it is confirmed. The status is sent by its enum name, so receivers compare
     * strings.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.STATUS", status.name());
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * These delegates return defaults when no map exists, as after onDestroy: -1, NONE, false, an
     * empty path, or CacheItem.empty().
     */
    @Override
    public final int getProgress(String uri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(uri);
        }
        return -1;
    }

    public final void setProgress(String uri, int progress){
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.CacheItemStatus getStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(uri);
        }
        return CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Writes go to the map that is current at the time of the call; after switchCache they land in
     * the new map.
     */
    public final void setStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }


    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }


    public final boolean hasEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final void setCached(String uri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, value);
        }
    }


    /**
     * Returns false when there is no map, the uri is empty, the device is offline, or the entry
     * is not cached. A true result only means the request was accepted. The outcome of an existing
     * file's deletion arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        // The checks run in order and each returns false without touching the map: no map, empty
        // uri, device offline, entry not cached.
        if (cacheMap == null)
            return false;
        if ((uri == null) || (uri.length() <= 0))
            return false;
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (!cacheMap.isCached(uri))
            return false;

        // An entry with an empty path gets no change here but still returns true.
        final String path = cacheMap.getFilePath(uri);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // Runs after the delete task reports its result. The entry stays in
                            // the map, with cached off and READY status.
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is reset without a DELETED broadcast.
                cacheMap.setCached(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Changes count as unsaved while the last status change is newer than the request of the last
     * confirmed save. For example, a change at 5000 ms after a save at 4000 ms gives true, and a
     * save requested at 6000 ms then gives false once it is confirmed.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * onStartCommand passes one.
     */
    private void saveToCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns false for an empty name, for the current file, or when no map was registered under
     * the name by the load. Otherwise the loaded map becomes current, with the previous map's
     * entries merged into it.
     */
    private boolean finishMerge(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return false;
        if (filename.equals(currentFilename))
            return false;

        final AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap != null) {
            if (newCacheMap != null) {
                newCacheMap.entryListener = deleteListener;
                newCacheMap.statusListener = statusListener;
                if ((newCacheMap != cacheMap) && (cacheMap != null)) {
                    newCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = newCacheMap;
                // The merged map is now found by the current name; the entry under the merged
                // file's name is removed below.
                AudioCacheService.registerCacheMap(currentFilename, cacheMap );
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                // The merged file is no longer needed; the result is ignored.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onResult(boolean success) {
                    }
                });
                task.execute(filePath);
            }
            // Marking the name as not found makes later mergeCache calls for it return at once.
            markNotFound(this, filename);
            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                cacheMaps.remove(filename);
            }
        } else {
            return false;
        }

        return true;

    }

    /**
     * True only when the uri is non-null and in the tracked set.
     */
    final boolean isDownloading(String uri)
    {
        return ((downloadingUris != null) && (uri != null) && (downloadingUris.contains(uri)));
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash if there is no
     * forward slash. For example, "/x/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", and a
     * string with neither separator is returned whole.
     */
    private static String getFileName(String filePath)
    {
        if (filePath == null)
            return "";
        int idx = filePath.lastIndexOf('/');
        if (idx < 0)
            idx = filePath.lastIndexOf('\\');
        if (idx >= 0) {
            return filePath.substring(idx+1);
        }
        return filePath;
    }

    private void addDownloading(String uri)
    {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        // The set ignores duplicates, so the DOWNLOADING broadcast adding a uri that startDownload
        // already added changes nothing.
        downloadingUris.add(uri);
    }

    private void removeDownloading(String uri)
    {
        if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    /**
     * When the count reaches zero, pending changes are saved and the service leaves the
     * foreground, removing the notification. For example, 1 becomes 0 and triggers both. The clamp
     * turns an extra decrement from a late reply into 0 instead of -1.
     */
    private void decrementDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Same as startDownload with overwrite off and no autoplay PendingIntent.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true if the download was accepted or the file is already cached. Returns false for a
     * null map, an empty uri, or no connection. A uri already being downloaded returns true before
     * anything is counted.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloading(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service counts the download and moves to the foreground before the cache and
        // connectivity checks below. Each finished, cancelled or failed download later calls
        // decrementDownloads to balance this; a request answered here at once balances it before
        // returning.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // With overwrite set, the shortcut for a cached file is skipped and a new download
            // starts.
            if (!overwrite) {

                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getFilePath(uri);
                    // An entry marked cached whose file is missing from disk falls through and is
                    // downloaded again.
                    if (new File(path).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", uri);
                        intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        decrementDownloads();
                        return true;
                    }
                }
            }
            // When offline, the code falls through to the decrement below and returns false.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
                // The mkdirs result is not checked; it only makes sure the directory exists before
                // the path is created.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createFilePath(uri);
                // The new path is stored in the map before the downloader starts, so the entry
                // already points to it while the download runs.
                cacheMap.setFilePath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", uri);
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.ACCEPT_HEADER" , "audio/*");
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY" , autoplay);
                // The FileDownloader replies carry this name back, and the receiver compares it
                // with currentFilename to decide whether the reply belongs to the active cache.
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.OVERWRITE" , false);
                ArrayList<String> mimes = new ArrayList<String>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.ixronia.alroqia_char3iya_mp3.extra.UNACCEPTABLE_MIME_TYPES" , mimes);
                startService(intent);
                // Tracked only after the downloader is started; the DOWNLOADING reply adds the uri
                // again harmlessly.
                addDownloading(uri);
                return true;
            }
        }
        decrementDownloads();
        return false;
    }

    /**
     * Sends CANCEL only for entries that are QUEUED or DOWNLOADING. The downloader's CANCELLED
     * reply then sets the status and releases the download count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0))
            return;
        CacheItem.CacheItemStatus status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.ixronia.alroqia_char3iya_mp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", uri);
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance and call its methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the receivers registered below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and above. This one is low importance, hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioNotificationChannel =
                    new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioNotificationChannel.setShowBadge(false);
            audioNotificationChannel.enableLights(false);
            audioNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioNotificationChannel);
        }

        // The map from the field initializer is kept unless it is missing or the shared EMPTY map;
        // either way statusListener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once and only for its own actions with CATEGORY_DEFAULT,
        // matching how the worker services send their broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be pending for a receiver that has just been registered, so the name
                // is reset.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so this instance never receives that
        // save's SAVED reply.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.entryListener = null;
        }
        // Maps kept in the static registry outlive this instance, so their listeners are cleared
        // to stop them from calling into a destroyed service.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.entryListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Runs the action named by the intent. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if(action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, when there is one.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.ONLY_IF_CHANGED", false);
            // For example, ONLY_IF_CHANGED false always saves, while true saves only when
            // lastChangeTime is later than lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");

            // Same fallback as for saving; with no name and no current file, startLoader ignores
            // the empty name.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", false);
            // The PendingIntent is passed to the downloader and sent back with DOWNLOADED when
            // autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixronia.alroqia_char3iya_mp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Applies downloader replies for a uri when the reply names the active cache file or the
     * current map already has an entry for the uri. It updates status and the download count, and
     * broadcasts the result under AudioCache action names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUDIO_CACHE_FILENAME");
            // Replies without AUDIO_CACHE_FILENAME never count as the active cache.
            boolean isActiveCache = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);
            if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isActiveCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Tracking starts here too, so a download reported as running is counted
                        // as in flight even if startDownload did not add it.
                        addDownloading(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isActiveCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removeDownloading, which would otherwise make isDownloading
                        // false and skip the decrement.
                        boolean wasDownloading = isActiveCache || isDownloading(fromUri);
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            decrementDownloads();
                        }

                    }
                    // Runs even when the block above has already applied the result to the current
                    // map, so the named cache file is also updated.
                    if (!isActiveCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH");
                        requestSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }

                }
            }

            if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isActiveCache || cacheMap.hasEntry(fromUri)) {
                        long bytes = intent.getLongExtra("com.ixronia.alroqia_char3iya_mp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixronia.alroqia_char3iya_mp3.extra.TOTAL_BYTES", 0);
                        // The notification shows only the file name from the target path, or
                        // nothing when there is no path.
                        String filename = "";
                        String toPath = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH");
                        if (toPath != null) {
                            filename = getFileName(toPath);
                        }
                        // Reuses the shared builder, so the notification shown by startForeground
                        // is updated instead of a second one being added.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)bytes, false)
                                .build();
                        // Using the same id as startForeground replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isActiveCache || cacheMap.hasEntry(fromUri)) {
                        // The count is released only if this service tracked the download or the
                        // reply is for the active cache; otherwise only the status changes.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (isActiveCache || isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            decrementDownloads();
                        }
                    }
                }
            }

            if ("com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isActiveCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the uri; otherwise the bare ERROR
                        // broadcast is sent with no details.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isActiveCache || isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            decrementDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three replies clear pendingSaveName and then start any queued load. Only SAVED moves
     * lastSaveTime, so after CANCELLED or ERROR the changes stay unsaved and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                // Replies for names other than the pending save are ignored. lastSaveTime is set
                // when the confirmation arrives, to the time the save was requested, so changes
                // made while it ran still count as unsaved.
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    lastSaveTime = saveRequestTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixronia.alroqia_char3iya_mp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    pendingSaveName = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    // Rebroadcast as CANCELLED with the saved file's name, the same action used
                    // for cancelled loads.
                    AudioCacheService.this.broadcastCancelled(filename);
                    pendingSaveName = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    AudioCacheService.this.broadcastError();
                    pendingSaveName = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater's replies for downloads recorded in another cache file. The
     * autoplay extras come from the copy made in requestSetDownloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.alroqia_char3iya_mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast is sent either way, but the count is released only
                    // when this service was tracking the uri.
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        broadcastDownloaded(uri, toPath);
                        decrementDownloads();
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }

                }

            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast; they only release a download
                // this service is tracking.
                String uri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        decrementDownloads();
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        decrementDownloads();
                    }
                }
            }
        }

    }

    /**
     * Applies loader replies. Merge loads go to finishMerge and plain loads switch to the loaded
     * map. Cancellations and errors are reported only for the name in pendingLoadName, and merge
     * errors are not reported at all.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        if (finishMerge(filename)) {
                            // Stamped so the merged result counts as unsaved and is written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                if (filename != null) {
                    if ((filename.equals(pendingLoadName))) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked so mergeCache skips it from now on;
                // only a plain load reports an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if ((filename.equals(pendingLoadName))) {
                            AudioCacheService.this.broadcastError();
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixronia.alroqia_char3iya_mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixronia.alroqia_char3iya_mp3.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are not broadcast, and the file is not marked not
                // found, so a later mergeCache may try it again.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if ((filename.equals(pendingLoadName))) {
                            AudioCacheService.this.broadcastError();
                            pendingLoadName = "";
                        }
                    }
                }
            }
        }

    }


}
