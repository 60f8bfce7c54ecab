/*
 * An IntentService handles download requests in arrival order on one worker thread, while cancels
 * are noted at once on the main thread through two shared uri sets. The worker checks those sets
 * before connecting and between buffer reads, streams the response into the target file, and
 * announces each stage by local broadcast built from a copy of the request intent. A requester
 * therefore matches replies by the extras it sent and keeps no other link to the download.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras, so
 * receivers find FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT in it. A
 * failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Matched by FROM_URI alone; the other extras of the cancel intent are not read.
     */
    static final String ACTION_CANCEL = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixronia.alroqia_char3iya_mp3.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.ixronia.alroqia_char3iya_mp3.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ixronia.alroqia_char3iya_mp3.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.ixronia.alroqia_char3iya_mp3.extra.ACCEPT_HEADER";
    /**
     * An ArrayList of MIME types; a response whose type matches one, ignoring case and parameters,
     * is refused before any byte is written.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixronia.alroqia_char3iya_mp3.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * PROGRESS carries the bytes written so far and the total as longs; the total is 0 when the
     * server sent no length.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.ixronia.alroqia_char3iya_mp3.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ixronia.alroqia_char3iya_mp3.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.ixronia.alroqia_char3iya_mp3.extra.ERROR_MESSAGE";

    /**
     * 15 s to connect and 30 s of silence between reads; either limit throws
     * SocketTimeoutException, an IOException, which ends as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uris queued or downloading, and those of them asked to cancel. onStartCommand writes them on
     * the main thread, onHandleIntent reads and clears them on the worker thread.
     */
    private final Set<String> requestedUris = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel reaches a download that onHandleIntent is busy with.
     * The cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Only a uri that is queued or downloading is marked, so a cancel arriving after
                // the download finished leaves no mark to cancel a later request for the same uri.
                if (requestedUris.contains(fromUri)) {
                    cancelledUris.add(fromUri);
                }
            } else {
                requestedUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel took effect in onStartCommand; here it is only dequeued.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // Clearing both sets after every attempt, whatever the outcome, lets the same uri be
            // requested and cancelled again later.
            if (fromUri != null) {
                requestedUris.remove(fromUri);
                cancelledUris.remove(fromUri);
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        // A cancel that arrived while the request was still queued ends it here, before any
        // connection or file is made.
        if (cancelledUris.contains(fromUri)) {
            broadcast(request, BROADCAST_CANCELLED);
            return;
        }
        broadcast(request, BROADCAST_DOWNLOADING);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A malformed uri throws MalformedURLException, an IOException, and ends as ERROR like
            // a network failure.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0)) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 2xx is an error; the file has not been opened yet, so nothing
            // needs deleting.
            if ((code < 200) || (code >= 300)) {
                String message = connection.getResponseMessage();
                broadcastError(request, getString(R.string.download_error_http, code, (message != null) ? message : ""));
                return;
            }
            String mimeType = getMimeType(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((mimeType != null) && (unacceptable != null)) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(request, getString(R.string.download_error_content_type, mimeType));
                        return;
                    }
                }
            }

            // getContentLength is -1 when the length is unknown; clamping to 0 marks it unknown,
            // which also turns off the completeness check below.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; if the folder still does not exist, opening
                // the stream throws and the request ends as ERROR.
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long lastProgressTime = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each write, so a cancel stops the copy within one 16 KiB read;
                // the stream is closed before the delete and nulled so finally does not close it
                // twice.
                if (cancelledUris.contains(fromUri)) {
                    out.close();
                    out = null;
                    file.delete();
                    broadcast(request, BROADCAST_CANCELLED);
                    return;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                // lastProgressTime starts at 0, so the first chunk always reports; after that, at
                // most one PROGRESS per 500 ms.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    broadcastProgress(request, bytes, totalBytes);
                }
            }
            // Closed before the size check so the data is flushed and the file can be deleted.
            out.close();
            out = null;
            // An early end is caught only when the length was known: 800 of 1000 bytes is an
            // error, 800 of unknown is success.
            if ((totalBytes > 0) && (bytes < totalBytes)) {
                file.delete();
                broadcastError(request, getString(R.string.download_error_incomplete));
                return;
            }
            // One last PROGRESS with the final count, since the throttle may have skipped the last
            // chunk; DOWNLOADED always follows it.
            broadcastProgress(request, bytes, totalBytes);
            broadcast(request, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            // Closing releases the file before the partial copy is deleted, so no truncated audio
            // stays at TO_PATH.
            closeQuietly(out);
            out = null;
            file.delete();
            String message = e.getMessage();
            broadcastError(request, (message != null) ? message : e.toString());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null stays null.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null)
            return null;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Intent createBroadcast(Intent request, String action) {
        Intent broadcast = new Intent(action);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        Intent broadcast = createBroadcast(request, BROADCAST_PROGRESS);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent broadcast = createBroadcast(request, BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
