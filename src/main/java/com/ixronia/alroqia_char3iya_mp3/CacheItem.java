/*
 * Holds one cache entry's download status and saved position; the nested status enum maps each
 * state to a string resource for display.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;

/**
 * One entry of the audio cache. fileName is the entry's key, the episode uri; path is where the
 * downloaded file lives; progress is the saved playback position in ms (-1 = none).
 */
public class CacheItem {
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String fileName;
    public String path;
    public int progress = -1;

    /**
     * Declaration order matters: EpisodeAdapter compares statuses with compareTo and treats the
     * PLAYING through STOPPED range as player states, hiding them on rows that are not current.
     */
    public enum CacheItemStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        CacheItemStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Resolves the label through the given context, so it follows that context's current
         * locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * A new item with no key and no path.
     */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.fileName = "";
        item.path = "";
        return item;
    }
}
