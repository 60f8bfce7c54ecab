/*
 * Lets screens query the cache by uri without holding the map itself, and hear about status
 * changes through StatusListener.
 */
package com.ixronia.alroqia_char3iya_mp3;

/**
 * Read access to the audio cache for the screens: the saved progress and the status of an entry.
 */
public interface AudioCacheControl {
    int getProgress(String uri);

    CacheItem.CacheItemStatus getStatus(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }
}
