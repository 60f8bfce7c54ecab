/*
 * Each request is queued on the IntentService worker. The map is found through AudioCacheService's
 * registry by file name, so a map must be registered under that name before the request, and the
 * same name names the file written. The foreground notification is shared with AudioCacheUpdater
 * through foregroundNotification.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file and
 * reports SAVED or ERROR. It is started with startForegroundService, so each request puts it in
 * the foreground until the write is done.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixronia.alroqia_char3iya_mp3.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixronia.alroqia_char3iya_mp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs on the main thread right after startForegroundService, before the request waits in the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs for each request as it arrives, so the service is in the foreground
        // soon after startForegroundService, whatever is already queued.
        startForeground(R.id.audio_cache_saver_notification,
                foregroundNotification(this, android.R.drawable.stat_notify_sync));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The quiet notification a cache helper service shows while it is in the foreground.
     */
    static Notification foregroundNotification(Context context, int icon) {
        // Built from the application context with channel id "audio_cache"; it is ongoing, alerts
        // only once and shows no timestamp.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // With no registered map nothing is written and ERROR is sent, so an unknown name never
        // creates a file.
        if (cacheMap != null) {
            try {
                cacheMap.saveTo(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notification once this request has been handled.
        stopForeground(true);
    }
}
