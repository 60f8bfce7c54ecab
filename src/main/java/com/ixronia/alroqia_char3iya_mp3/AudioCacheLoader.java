/*
 * Runs on the IntentService worker thread, one request at a time. The receiver learns the outcome
 * from the broadcast action and finds the file name and merge flag in its extras.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map, registers it with AudioCacheService under the file
 * name and reports LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixronia.alroqia_char3iya_mp3.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixronia.alroqia_char3iya_mp3.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ixronia.alroqia_char3iya_mp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Starts as ERROR, so a null or empty FILENAME is reported as an error without touching
        // any file.
        String result = BROADCAST_ERROR;
        if ((filename != null) && (filename.length() > 0)) {
            try {
                // The fresh map has no entry listener, so file deletions it later triggers are not
                // reported.
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.loadFrom(this, filename);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoing the flag lets the receiver decide whether to merge the loaded map and delete the
        // file; this service does neither.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
