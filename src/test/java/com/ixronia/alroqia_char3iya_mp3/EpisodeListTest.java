/*
 * Checks the episode list's playlist lifecycle through the playlist manager service. A first start
 * expands the built-in lists, shows their four titles and saves them; a start with a file under a
 * day old loads it without expanding; the toolbar refresh expands again; and direct LOAD and
 * CANCEL requests report their status. A local broadcast receiver records the manager's actions in
 * order, and the tests compare that sequence, the last STATUS extra, the status readStatus
 * returns, the rows the RecyclerView binds and the saved file. save writes files the way the app
 * does but moves savedTimeMillis back to make them look older.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Issue 3: the episode list loads, expands, saves and refreshes its playlist (and issue 2's start). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone screen, tall enough for the four rows
public class EpisodeListTest {
    /**
     * The file the manager saves to and LOAD reads from, inside the app's files directory.
     */
    private static final String FILE = "Podcast32596_playlist.json";
    private static final String MANAGER = "com.ixronia.alroqia_char3iya_mp3.Podcast32596.PlaylistManager.";
    private static final String EXTRA = "com.ixronia.alroqia_char3iya_mp3.PlaylistManager.extra.";
    private static final String LOADED = MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = MANAGER + "broadcast.ERROR";
    /**
     * Ages for the freshness checks, e.g. a file 25 hours old is past a one-DAY limit.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * The titles that expansion yields on a first start, in display order.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList("Episode 1", "Episode 2", "Live", "Intro");

    @Rule public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /** Actions of the manager's broadcasts, in order. */
    private final List<String> heard = new ArrayList<>();
    private Intent lastHeard;

    @Before
    public void setUp() {
        // Clears the static current playlist so nothing from an earlier test is listed or
        // reported.
        Podcast32596_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {LOADED, NOT_LOADED, EXPANDED, ERROR}) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
                lastHeard = intent;
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsListsAndSavesTheEpisodes() throws Exception { // and issue 2's start
        Activity list = start().get();
        assertTrue(list instanceof Podcast32596);
        assertTrue(AppHost.visibleTexts(list.findViewById(R.id.toolbar))
                .contains(list.getString(R.string.Podcast32596_activity_title)));
        // A first start finds no file, so it reports NOT_LOADED, expands and then reports
        // EXPANDED, in that order.
        assertEquals(Arrays.asList(NOT_LOADED, EXPANDED), heard);
        assertEquals(ARRAY_TITLES, rows(list));
        assertEquals(ServiceStatus.SAVED, Podcast32596_PlaylistManager.readStatus(app));
        // Reads the saved file back, which proves the expansion was written to disk.
        Playlist.Loader loader = new Playlist.Loader();
        loader.loadFrom(app, FILE);
        assertEquals(ARRAY_TITLES, titles(new Playlist(loader, app)));
    }

    @Test
    public void secondStartWithinADayListsTheSavedPlaylistWithoutExpanding() throws Exception {
        // A file an hour old is fresh, so only LOADED is heard and the saved titles are listed.
        save(HOUR, "Saved one", "Saved two");
        Activity list = start().get();
        assertEquals(Arrays.asList(LOADED), heard);
        assertEquals(Arrays.asList("Saved one", "Saved two"), rows(list));
    }

    @Test
    public void refreshExpandsAgainAndItsSpinnerStopsOnExpanded() throws Exception {
        Activity list = start().get();
        assertFalse(spinning(list));
        heard.clear();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(spinning(list));
        host.waitFor(() -> heard.contains(EXPANDED));
        assertFalse(spinning(list));
        host.settle();
        assertEquals(ARRAY_TITLES, rows(list));
        assertEquals(ServiceStatus.SAVED, Podcast32596_PlaylistManager.readStatus(app));
    }

    @Test
    public void managerLoadsOnlyAFreshReadableFile() throws Exception {
        // Walks through the reasons a load fails: no file, an unreadable file, then a 25-hour-old
        // file against a 24-hour limit, which gives STALE.
        assertNotLoaded(load(DAY), ServiceStatus.NOT_FOUND);
        write("{ not a playlist");
        assertNotLoaded(load(DAY), ServiceStatus.ERROR_LOADING);
        save(25 * HOUR, "Old");
        assertNotLoaded(load(DAY), ServiceStatus.STALE);
        // createLoadIntent asks for any age
        assertLoaded(Podcast32596_PlaylistManager.createLoadIntent(app, FILE), "Old");
    }

    @Test
    public void managerCancelWhileLoadingLoadsNothing() throws Exception {
        // a pipe holds the manager's worker in loadFrom until the test writes the file
        File pipe = new File(app.getFilesDir(), FILE);
        pipe.getParentFile().mkdirs();
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it;
        // save does that later, so the load stays in LOADING while CANCEL arrives.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(load(DAY));
        host.waitFor(() -> Podcast32596_PlaylistManager.readStatus(app) == ServiceStatus.LOADING);
        app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Podcast32596_PlaylistManager.class));
        // The CANCEL stops the service, which is awaited before the pipe is released.
        host.waitFor(() -> host.service(Podcast32596_PlaylistManager.class) == null);
        // Writing the file unblocks the worker, which must then report CANCELLED_LOADING and load
        // nothing.
        save(0, "Saved one");
        host.waitFor(() -> !heard.isEmpty()); // a quit worker looper is not one settle waits for
        assertEquals(Arrays.asList(ERROR), heard);
        assertEquals("CANCELLED_LOADING", lastHeard.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ServiceStatus.CANCELLED_LOADING, Podcast32596_PlaylistManager.readStatus(app));
        assertNull(Podcast32596_PlaylistManager.getCurrentPlaylist());
    }

    private ActivityController<? extends Activity> start() throws Exception {
        return host.launch(host.launcherIntent());
    }

    /**
     * A LOAD request for FILE that rejects files older than maxAgeMillis.
     */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Podcast32596_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Clears heard first so the assertions see only this request's broadcasts, then settles until
     * the service has answered.
     */
    private void send(Intent request) {
        heard.clear();
        app.startService(request);
        host.settle();
    }

    private void assertNotLoaded(Intent request, ServiceStatus status) {
        send(request);
        assertEquals(Arrays.asList(NOT_LOADED), heard);
        assertEquals(status.name(), lastHeard.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Podcast32596_PlaylistManager.readStatus(app));
        assertNull(Podcast32596_PlaylistManager.getCurrentPlaylist());
    }

    private void assertLoaded(Intent request, String... titles) {
        send(request);
        assertEquals(Arrays.asList(LOADED), heard);
        assertEquals(ServiceStatus.FRESH, Podcast32596_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList(titles), titles(Podcast32596_PlaylistManager.getCurrentPlaylist()));
        // Resets the playlist so the next request in the same test starts with no current
        // playlist.
        Podcast32596_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Saves a playlist of these titles as the app does, dated ageMillis ago. */
    private void save(long ageMillis, String... titles) throws Exception {
        // Serialises through Playlist.Loader, then subtracts ageMillis from savedTimeMillis; e.g.
        // 25 * HOUR makes the file look 25 hours old to the manager.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
        Playlist playlist = builder.build();
        for (String title : titles) {
            playlist.items.add(new AudioItem("http://127.0.0.1:9/" + title + ".mp3", title, "", AudioItem.Source.DOWNLOAD));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.Loader(playlist).saveTo(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("savedTimeMillis", json.getLong("savedTimeMillis") - ageMillis);
        write(json.toString());
    }

    /**
     * Writes raw text over FILE; also used to plant a file that cannot be parsed.
     */
    private void write(String text) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) titles.add(item.title);
        return titles;
    }

    /** The refresh item of the menu shown now has its spinner (action view) expanded. */
    private static boolean spinning(Activity list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so every row
     * must fit on screen for this to read all titles.
     */
    private static List<String> rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView title = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.episode_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
