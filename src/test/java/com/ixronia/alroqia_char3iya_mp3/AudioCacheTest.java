/*
 * Drives the audio cache from the outside under Robolectric. A local HTTP server on a free
 * loopback port serves a full audio file, a slow response held back by a latch, an HTML page, a
 * 404 and a connection cut short, while a local broadcast receiver records every AudioCache
 * broadcast. Each test opens the episode screen or the episode list through AppHost and starts,
 * cancels, deletes or rewinds downloads with clicks and context menu items. It then waits for the
 * matching broadcast or status and checks the cache service, the files in the cache directory and
 * the saved cache maps. setUp must run before any launch so the preference, the cleared static
 * registry and the receiver are in place, and tearDown releases the latch before stopping the
 * server so a held handler can finish.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names; got and the tests append
     * AudioCache.broadcast.<ACTION> or extra.<NAME> to it.
     */
    private static final String X = "com.ixronia.alroqia_char3iya_mp3.";
    /**
     * The shared cache map file that the service saves and loads, and the podcast's own file,
     * which is merged into it once and then deleted.
     */
    private static final String SHARED = "audio_cache.dat", OWN = "Podcast32596_cache.dat";
    /**
     * Group ids that select puts on the context menu item as its group; the row index goes into
     * the item id.
     */
    private static final int DOWNLOAD_ONLY = 12, CANCEL = 13, REWIND = 18, DELETE = 19;
    /**
     * 64 KiB of zeros served as every audio body; its length is what the tests compare against
     * file sizes and the notification's progress maximum.
     */
    private static final byte[] AUDIO = new byte[64 * 1024];

    @Rule public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by a test or by tearDown; the handler gives up waiting after 10 seconds either
     * way.
     */
    private final CountDownLatch gate = new CountDownLatch(1); // holds back the rest of slow.mp3
    /**
     * Counts requests for a.mp3 only, so tests can prove that a second download or an offline play
     * never reached the server.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Copy-on-write, so the loop in got never throws ConcurrentModificationException if a
     * broadcast is added while it iterates.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Handler threads for the server; a cached pool means a slow.mp3 handler blocked in gate.await
     * does not hold up the other contexts.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With DOWNLOAD as the default play mode, Play on the episode screen downloads into the
        // cache first and then plays the cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // a new process: no cache map of an earlier test in the static registry
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(OWN, null);

        // Port 0 lets the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/a.mp3", ex -> {
            audioRequests.incrementAndGet();
            answer(ex, 200, "audio/mpeg", AUDIO);
        });
        // Announces the full Content-Length, writes the first 16 KiB and then stalls on gate, so a
        // download stays DOWNLOADING with part of the file on disk until a test counts down.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO, 0, 16 * 1024);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 16 * 1024, AUDIO.length - 16 * 1024);
            } catch (InterruptedException | IOException e) {
                ex.close(); // the client went away
            }
        });
        // A 200 response whose Content-Type is HTML, which the downloader must refuse as not
        // audio.
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // A 404 response; the list's toast reports its code and reason phrase.
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "text/plain", "not found".getBytes()));
        // Promises AUDIO.length bytes but sends only 1 KiB and then throws, so the client sees the
        // stream end early.
        server.createContext("/dropped.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO, 0, 1024);
            ex.getResponseBody().flush();
            throw new IOException("dropped"); // the server closes the connection short of Content-Length
        });
        server.start();

        // The DEFAULT category lets the filter match broadcasts that carry that category; a filter
        // without it would reject them.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a held slow.mp3 handler first, so its thread is not left waiting when the
        // server stops and the pool is shut down.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Writes a whole response with an exact Content-Length and closes the body, which ends the
     * exchange.
     */
    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds a manual playlist whose items all point at the local server, with the episode
     * activity as the item class and this podcast's playlist id.
     */
    private Playlist playlist(String... names) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.itemClassName = Podcast32596_Episode.class.getName();
        Playlist playlist = builder.build();
        for (String name : names) {
            playlist.items.add(new AudioItem(url(name), name, "", AudioItem.Source.DOWNLOAD));
        }
        return playlist;
    }

    /**
     * Sets the playlist as current before launching, because the episode screen opens track 0 of
     * the manager's current playlist.
     */
    private Activity episode(Playlist playlist) throws Exception {
        Podcast32596_PlaylistManager.setCurrentPlaylist(playlist);
        return host.launch(new Intent(app, Podcast32596_Episode.class).putExtra("TRACK_INDEX", 0)).get();
    }

    /**
     * Writes the playlist into the file the list screen loads when it starts, then launches the
     * list, so it shows exactly these items.
     */
    private ActivityController<? extends Activity> list(Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast32596_playlist.json", 0))) {
            new Playlist.Loader(playlist).saveTo(out);
        }
        return host.launch(new Intent(app, Podcast32596.class));
    }

    /**
     * Simulates choosing a context menu entry: the group id picks the action and the item id picks
     * the row, e.g. select(list, DELETE, 0) deletes the first episode.
     */
    private static void select(ActivityController<? extends Activity> list, int group, int track) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(track);
        list.get().onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * The cache directory as AudioCacheMap reports it; a map with a null listener is enough to ask
     * for it.
     */
    private File directory() {
        return new File(new AudioCacheMap(null).getDirectory());
    }

    /** The last AudioCache broadcast of that action about the uri (or file name), or null. */
    private Intent got(String action, String about) {
        // Keeps overwriting found, so the latest match wins; a match needs the action and the uri
        // or file name in FROM_URI, FILENAME or FILE.
        Intent found = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(X + "AudioCache.broadcast." + action)
                    && (about.equals(i.getStringExtra(X + "extra.FROM_URI")) || about.equals(i.getStringExtra(X + "extra.FILENAME"))
                            || about.equals(i.getStringExtra(X + "extra.FILE")))) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Reads the posted download notification from the shadow NotificationManager by its id; this
     * is null when none is showing.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Downloads the first row from the list and waits for DOWNLOADED, then settles so that
     * follow-up work has run before the caller asserts.
     */
    private void downloadFromList(ActivityController<? extends Activity> list, String uri) {
        select(list, DOWNLOAD_ONLY, 0);
        host.waitFor(() -> got("DOWNLOADED", uri) != null);
        host.settle();
    }

    @Test
    public void episodePlayInDownloadModeDownloadsIntoTheCacheThenPlays() throws Exception {
        String uri = url("slow.mp3");
        Activity screen = episode(playlist("slow.mp3"));
        host.runFor(Duration.ofSeconds(1)); // the downloader reports progress at most every 500 ms
        screen.findViewById(R.id.play).performClick();

        View bar = screen.findViewById(R.id.download_progress);
        host.waitFor(() -> bar.getVisibility() == View.VISIBLE); // while the server holds the rest back
        assertTrue(((TextView) screen.findViewById(R.id.status_text)).getText().toString().startsWith("Downloading"));
        Notification n = downloadNotification();
        assertEquals("slow.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Releasing the rest lets the download finish, which in turn fires the autoplay.
        gate.countDown();
        host.waitFor(() -> got("DOWNLOADED", uri) != null);
        host.settle();
        // The cached path must equal the one in the broadcast, sit directly in the cache directory
        // and hold all 64 KiB.
        String path = cache().getFilePath(uri);
        assertEquals(path, got("DOWNLOADED", uri).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(directory(), new File(path).getParentFile());
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(cache().isCached(uri));
        assertEquals(View.GONE, bar.getVisibility());
        // the autoplay PendingIntent started the player on the downloaded file
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertTrue(player.isCachedPlayback());
        assertEquals(uri, player.getCurrentItem().uri);
        assertEquals(app.getString(R.string.status_playing), ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void episodePlayOfflineSaysTheDownloadCannotStart() throws Exception {
        Activity screen = episode(playlist("a.mp3"));
        // With no active network, the play click must fail before any request is made, so
        // audioRequests stays 0 and no notification is posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        assertEquals(0, audioRequests.get());
        assertNull(downloadNotification());
    }

    @Test
    public void secondDownloadOfACachedEpisodeAnswersAlreadyInCache() throws Exception {
        String uri = url("a.mp3");
        ActivityController<? extends Activity> list = list(playlist("a.mp3"));
        downloadFromList(list, uri);
        // A second request for an already cached uri must answer ALREADY_IN_CACHE with the same
        // path and send no new request.
        select(list, DOWNLOAD_ONLY, 0);
        host.settle();
        assertEquals(cache().getFilePath(uri), got("ALREADY_IN_CACHE", uri).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(1, audioRequests.get());
        assertEquals(CacheItem.CacheItemStatus.READY, cache().getStatus(uri));
        assertNull(downloadNotification()); // nothing is downloading
    }

    @Test
    public void aDownloadDoneBeforeTheCacheFileIsLoadedStaysInTheCache() throws Exception {
        String uri = url("a.mp3");
        // Starts a download directly, before any screen has bound the service and loaded
        // audio_cache.dat, so the later load must not drop the finished entry.
        app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
        host.waitFor(() -> got("DOWNLOADED", uri) != null);
        list(playlist("a.mp3")); // binds the cache service, which then loads audio_cache.dat
        assertTrue(cache().isCached(uri));
    }

    @Test
    public void listContextMenuCancelsARunningDownload() throws Exception {
        String uri = url("slow.mp3");
        ActivityController<? extends Activity> list = list(playlist("slow.mp3"));
        select(list, DOWNLOAD_ONLY, 0);
        // Waits until the first 16 KiB are on disk before cancelling, so the cancel hits a partly
        // written file that must then be removed.
        host.waitFor(() -> cache().getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING);
        String path = cache().getFilePath(uri);
        host.waitFor(() -> new File(path).length() > 0); // the first part is written
        select(list, CANCEL, 0);
        // Reads the downloader's private set by reflection, because while the stream is stalled
        // the cancel is visible only there.
        host.waitFor(() -> ReflectionHelpers.<Set<String>>getField(host.service(FileDownloader.class), "cancelledUris")
                .contains(uri)); // the cancel reaches the downloader
        // Letting the stalled write go on gives the downloader the chance to see the cancel and
        // end as CANCELLED.
        gate.countDown();
        host.waitFor(() -> cache().getStatus(uri) == CacheItem.CacheItemStatus.CANCELLED);
        host.settle();
        assertFalse(cache().isCached(uri));
        assertFalse(new File(path).exists());
        assertNull(got("DOWNLOADED", uri));
    }

    @Test
    public void listContextMenuDeletesADownloadedEpisode() throws Exception {
        String uri = url("a.mp3");
        ActivityController<? extends Activity> list = list(playlist("a.mp3"));
        downloadFromList(list, uri);
        String path = cache().getFilePath(uri);
        assertTrue(new File(path).exists());
        // DELETE must remove the file, clear the cached flag and report the same path in the
        // DELETED broadcast.
        select(list, DELETE, 0);
        host.waitFor(() -> got("DELETED", uri) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
        assertEquals(path, got("DELETED", uri).getStringExtra(X + "extra.TO_PATH"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listContextMenuRewindSetsTheSavedPositionToZero() throws Exception {
        String uri = url("a.mp3");
        // Saved before the list starts, with 5000 as the position; the service loads this file
        // when it is bound.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setProgress(uri, 5000);
        saved.saveTo(app, SHARED);
        ActivityController<? extends Activity> list = list(playlist("a.mp3"));
        assertEquals(5000, cache().getProgress(uri));
        // REWIND takes effect at once; the position reads 0 with no settle in between.
        select(list, REWIND, 0);
        assertEquals(0, cache().getProgress(uri));
    }

    @Test
    public void stoppingSavesTheCacheAndANewStartLoadsItAfterMergingThePodcastsOwnFile() throws Exception {
        String uri = url("a.mp3");
        // Progress 1234 in the own file must appear in the shared map after the merge.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setProgress(uri, 1234);
        own.saveTo(app, OWN);

        ActivityController<? extends Activity> list = list(playlist("a.mp3"));
        host.waitFor(() -> !app.getFileStreamPath(OWN).exists()); // merged, then deleted
        assertEquals(1234, cache().getProgress(uri));
        // The shared file is not written until the list stops.
        assertFalse(app.getFileStreamPath(SHARED).exists());
        // Stopping the list makes the service save the shared map to disk.
        list.pause().stop();
        host.settle();
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // a new process: the cache service and its registry are gone
        app.stopService(new Intent(app, AudioCacheService.class));
        host.settle();
        // Clearing the registry entry makes the next bind read the map back from disk instead of
        // reusing the one in memory.
        AudioCacheService.registerCacheMap(SHARED, null);
        list(playlist("a.mp3"));
        assertEquals(1234, cache().getProgress(uri));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = url("slow.mp3");
        ActivityController<? extends Activity> list = list(playlist("slow.mp3"));
        select(list, DOWNLOAD_ONLY, 0);
        host.waitFor(() -> cache().getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING);
        // the service turns to another cache file while the download runs
        cache().loadCache("other_cache.dat");
        host.waitFor(() -> got("SAVED", SHARED) != null);
        gate.countDown();
        host.waitFor(() -> got("DOWNLOADED", uri) != null);
        host.settle();

        // The finished download must be recorded in audio_cache.dat on disk, with DOWNLOADED
        // status and the broadcast's path, and not in the now active map.
        String path = got("DOWNLOADED", uri).getStringExtra(X + "extra.TO_PATH");
        assertEquals(AUDIO.length, new File(path).length());
        AudioCacheMap recorded = new AudioCacheMap(null);
        recorded.loadFrom(app, SHARED);
        assertTrue(recorded.isCached(uri));
        assertEquals(path, recorded.getFilePath(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, recorded.getStatus(uri));
        assertFalse(cache().hasEntry(uri)); // not in the active map
    }

    @Test
    public void listCacheRefreshClearsAGoneFileAndRestartsQueuedDownloads() throws Exception {
        String gone = url("gone.mp3"), queued = url("a.mp3");
        // gone.mp3 is marked cached at a path where no file exists and a.mp3 is QUEUED, so the
        // refresh at list start must clear the first and download the second.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilePath(gone, directory() + "/gone.mp3");
        saved.setCached(gone, true);
        saved.setStatus(queued, CacheItem.CacheItemStatus.QUEUED);
        saved.saveTo(app, SHARED);

        list(playlist("gone.mp3", "a.mp3"));
        host.waitFor(() -> got("DOWNLOADED", queued) != null);
        host.settle();
        assertFalse(cache().isCached(gone));
        assertTrue(cache().isCached(queued));
        assertEquals(AUDIO.length, new File(cache().getFilePath(queued)).length());
    }

    @Test
    public void htmlPageNotFoundAndDroppedConnectionEachEndInError() throws Exception {
        // Each name fails in its own way: an HTML content type, a 404, and a connection cut after
        // 1 KiB.
        String[] names = {"page.mp3", "missing.mp3", "dropped.mp3"};
        ActivityController<? extends Activity> list = list(playlist(names));
        for (int i = 0; i < names.length; i++) {
            select(list, DOWNLOAD_ONLY, i);
        }
        host.settle();
        for (String name : names) {
            assertEquals(name, CacheItem.CacheItemStatus.ERROR, cache().getStatus(url(name)));
            assertFalse(name, cache().isCached(url(name)));
        }
        // Failed downloads leave no partial file behind in the cache directory.
        assertArrayEquals(new String[0], directory().list()); // nothing stored
        // the list toasts the server's reason
        assertTrue(ShadowToast.showedToast(app.getString(R.string.download_error_content_type, "text/html")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.download_error_http, 404, "Not Found")));
        // and the episode screen shows it once its download has failed
        Activity screen = episode(playlist(names));
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(app.getString(R.string.error_message, app.getString(R.string.download_error_content_type, "text/html")),
                ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void cacheMapMergeTakesWhatTheOtherMapKnowsAndPathChangesReportTheirDeletes() throws Exception {
        // For kept, other knows nothing, so map keeps everything; for taken, other's status, path
        // and progress replace map's, and the new path clears cached; added is copied in with
        // progress -1 and no path.
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        map.setProgressAndStatus("kept", 10, CacheItem.CacheItemStatus.PAUSED);
        map.setFilePath("kept", "/kept.mp3");
        map.setCached("kept", true);
        other.setCached("kept", false); // status NONE, progress -1, no path: nothing to take
        map.setProgressAndStatus("taken", 5, CacheItem.CacheItemStatus.PAUSED);
        map.setFilePath("taken", "/old.mp3");
        map.setCached("taken", true);
        other.setProgressAndStatus("taken", 20, CacheItem.CacheItemStatus.DOWNLOADED);
        other.setFilePath("taken", "/new.mp3");
        other.setStatus("added", CacheItem.CacheItemStatus.QUEUED);
        map.mergeFrom(other);
        assertEquals("true PAUSED /kept.mp3 10", describe(map, "kept"));
        assertEquals("false DOWNLOADED /new.mp3 20", describe(map, "taken"));
        assertEquals("false QUEUED  -1", describe(map, "added"));

        List<String> deletes = new CopyOnWriteArrayList<>();
        // The listener records each delete the map performs after a path change, as uri, old path
        // and success.
        AudioCacheMap files = new AudioCacheMap((uri, path, success) -> deletes.add(uri + " " + path + " " + success));
        File old = new File(directory(), "old.mp3"), folder = new File(directory(), "folder");
        // A folder that still holds a child cannot be deleted, so the delete for b reports false.
        new File(folder, "inside").mkdirs(); // a path that cannot be deleted
        assertTrue(old.createNewFile());
        files.setFilePath("a", old.getPath());
        files.setCached("a", true);
        files.setFilePath("a", old.getPath()); // the same path: nothing changes
        assertTrue(files.isCached("a"));
        // A new path clears cached and deletes the old file off the calling thread, which is why
        // the test waits for the listener.
        files.setFilePath("a", directory() + "/a.mp3");
        assertFalse(files.isCached("a"));
        host.waitFor(() -> deletes.size() == 1);
        assertEquals("a " + old + " true", deletes.get(0));
        assertFalse(old.exists());
        // b was never marked cached, yet changing its path still tries to delete the old one.
        files.setFilePath("b", folder.getPath());
        files.setFilePath("b", directory() + "/b.mp3");
        host.waitFor(() -> deletes.size() == 2);
        assertEquals("b " + folder + " false", deletes.get(1));
    }

    /**
     * Flattens an item to cached, status, path and progress for one-line comparisons.
     */
    private static String describe(AudioCacheMap map, String uri) {
        CacheItem item = map.getCacheItem(uri);
        return item.cached + " " + item.status + " " + item.path + " " + item.progress;
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndAMissingMergeSourceIsNotAskedForAgain() throws Exception {
        String uri = url("a.mp3");
        // With no saved files at all, loading audio_cache.dat fails, and the missing own file is
        // remembered in preferences.
        list(playlist("a.mp3"));
        assertTrue(got("ERROR", "") != null); // audio_cache.dat not found
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + OWN, false));

        // Writing the own file afterwards changes nothing: the notfound flag stops the merge, so
        // the file stays and progress stays -1.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setProgress(uri, 1234);
        own.saveTo(app, OWN);
        list(playlist("a.mp3"));
        assertTrue(app.getFileStreamPath(OWN).exists());
        assertEquals(-1, cache().getProgress(uri));
    }
}
