/*
 * Started with startForegroundService; each request goes into the foreground on arrival and is
 * handled on the worker thread. A file nobody has loaded is read into a temporary map, updated and
 * written back. A registered map is updated in place, so the screens holding it see the change
 * too.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: KEY becomes cached at
 * PATH with status DOWNLOADED, in the map registered for AUDIO_CACHE_FILENAME or else in the map
 * read from that file, and the file is saved. SAVED carries all the request's extras back (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR carries them too.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixronia.alroqia_char3iya_mp3.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixronia.alroqia_char3iya_mp3.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ixronia.alroqia_char3iya_mp3.extra.KEY";
    static final String EXTRA_PATH = "com.ixronia.alroqia_char3iya_mp3.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Runs on the main thread right after startForegroundService, before the request waits in the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    // A missing file starts an empty map; any other read failure falls through to
                    // ERROR without writing.
                    cacheMap.loadFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A new file with just this entry.
                }
            }
            // setFilePath clears the cached flag whenever the path changes, so setCached must
            // follow it; in the other order the entry would end up not cached. It may also delete
            // the file the entry pointed at before.
            cacheMap.setFilePath(key, path);
            cacheMap.setCached(key, true);
            // On a registered map, this may notify its statusListener of the change to DOWNLOADED.
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.saveTo(this, filename);
            saved = true;
        } catch (IOException e) {
            saved = false;
        }
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets back whatever it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
