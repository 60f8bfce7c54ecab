/*
 * Tests the preferences screen, PodcastPreferences, reached from the toolbar menu of the launcher
 * list and of the episode screen. choose taps the Default play mode row, picks an entry from its
 * dialog, checks that the summary shows the choice and closes the screen with the toolbar's up
 * button. The second test serves a four-byte file from a local HttpServer and counts the requests,
 * to show that the stored mode takes effect when the episode screen restarts. The static cache
 * maps are cleared before each test.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: the preferences screen, opened from both screens, and the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  @Rule public final AppHost host = new AppHost();

  final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void freshProcess() {
    // This is the same reset as in EpisodeScreenTest, so the cache check below starts with no maps
    // from an earlier test.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
  }

  /** Picks the preferences item of the screen's menu and opens the screen it starts. */
  Activity openPreferences(Activity screen) throws Exception {
    EpisodeScreenTest.select(screen, R.id.preferences);
    // Selecting the item only records the start; the test checks its target and launches it
    // itself.
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
    return host.launch(intent).get();
  }

  static List<String> texts(Activity activity) {
    return AppHost.visibleTexts(activity.getWindow().getDecorView());
  }

  /** Taps "Default play mode", picks the entry in the dialog, then taps the up arrow. */
  void choose(Activity preferences, String entry) {
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((AppCompatActivity) preferences)
        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    // The first row of the preference list is Default play mode, and tapping it opens a list
    // dialog of the modes.
    fragment.getListView().getChildAt(0).performClick();
    host.settle();
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Entries are matched by their label and clicked with a null view.
      if (entry.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
    }
    host.settle();
    assertTrue(texts(preferences).toString(), texts(preferences).contains(entry)); // the summary
    Toolbar toolbar = preferences.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      // The up arrow is the toolbar's ImageButton child, and clicking it must finish the screen.
      if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
    }
    assertTrue("the up arrow closes the screen", preferences.isFinishing());
  }

  @Test
  public void preferencesOpenFromBothMenusShowTheModeAndCloseByUp() throws Exception {
    Activity list = host.launch(host.launcherIntent()).get();
    Activity fromList = openPreferences(list);
    // With nothing stored, the summary shows Stream, the default.
    assertEquals(List.of("Preferences", "Default play mode", "Stream"), texts(fromList));

    Activity episode =
        host.launch(EpisodeScreenTest.episodeIntent(EpisodeScreenTest.playlist(), 0)).get();
    Activity fromEpisode = openPreferences(episode);
    choose(fromEpisode, "Download and play");
    // The choice made from the episode screen is what getDefaultPlayMode reads back.
    assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
  }

  @Test
  public void theChoiceIsThePlayModeOnTheScreensNextStart() throws Exception {
    assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(app)); // nothing stored
    // External storage is marked as mounted before any download is tried.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back below to build the uri.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Each request is counted and answered with four bytes typed audio/mpeg.
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
      exchange.close();
    });
    server.start();
    try {
      Playlist playlist = EpisodeScreenTest.playlist();
      String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep0.mp3";
      playlist.items.get(0).uri = uri;
      ActivityController<? extends Activity> controller =
          host.launch(EpisodeScreenTest.episodeIntent(playlist, 0));
      Activity episode = controller.get();
      choose(openPreferences(episode), "Download and play");

      controller.pause().stop(); // the user leaves the screen and comes back
      // The restart is where the screen is expected to take up the stored mode before play is
      // tapped.
      controller.restart().resume();
      host.settle();
      episode.findViewById(R.id.play).performClick();
      // Waits until the cache service reports the uri as cached; a single request in all shows the
      // file was fetched once by the download and not again by a stream.
      host.waitFor(() -> host.service(AudioCacheService.class).isCached(uri));
      assertEquals("downloaded, not streamed", 1, requests.get());
    } finally {
      // stop(0) stops the server at once, and being in finally it frees the port even when an
      // assertion fails.
      server.stop(0);
    }
  }
}
