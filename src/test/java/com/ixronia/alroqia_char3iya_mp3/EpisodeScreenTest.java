/*
 * Drives the episode screen under Robolectric through the AppHost rule. Each test builds a
 * three-item playlist, hands it to Podcast32596_PlaylistManager and launches Podcast32596_Episode
 * with a TRACK_INDEX extra, or reaches that screen by tapping a row of the launcher list. Helpers
 * read TextViews, tap toolbar menu items, and open and pick from long-press context menus through
 * the latest dialog, so contextMenu must run before chooseFromContextMenu. A cached episode is
 * faked by writing audio_cache.dat before the launch, and the static cache maps are cleared before
 * each test so nothing carries over between tests. Playback is checked through the AudioService
 * that the host exposes.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: the episode screen, as the list opens it and as the user drives it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
  @Rule public final AppHost host = new AppHost();

  /**
   * Each item's uri is this prefix plus its index and ".mp3", so the three differ only by that
   * digit; saveDownloaded must be given the same form, such as the prefix plus "1.mp3" for item 1.
   */
  static final String URI = "http://127.0.0.1:9/ep";
  final Context app = RuntimeEnvironment.getApplication();

  /** Three downloadable episodes: the second has a date and lasts 1:02:05. */
  static Playlist playlist() {
    Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
    builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
    builder.itemClassName = Podcast32596_Episode.class.getName();
    Playlist playlist = builder.build();
    String[] titles = {"First steps", "Second wind", "Third time"};
    for (int i = 0; i < 3; i++) {
      AudioItem item = new AudioItem(URI + i + ".mp3", titles[i], "About " + titles[i],
          AudioItem.Source.DOWNLOAD);
      item.duration = 600;
      playlist.items.add(item);
    }
    // All items start at 600 seconds, then item 1 is set to 3725 seconds, which the screen shows
    // as 1:02:05 (3600 + 2·60 + 5).
    playlist.items.get(1).duration = 3725;
    // Only item 1 gets a lastModified, so items 0 and 2 show no date line unless a test sets one.
    playlist.items.get(1).lastModified = "Mon, 04 Mar 2024 12:00:00 +0000";
    return playlist;
  }

  /** Hands the playlist over as the list does; the intent opens the episode screen on a track. */
  static Intent episodeIntent(Playlist playlist, int index) {
    // The intent carries only the index, and the screen takes the playlist from the manager, so
    // the manager must be set before the launch.
    Podcast32596_PlaylistManager.setCurrentPlaylist(playlist);
    return new Intent(RuntimeEnvironment.getApplication(), Podcast32596_Episode.class)
        .putExtra("TRACK_INDEX", index);
  }

  Activity episode(Playlist playlist, int index) throws Exception {
    return host.launch(episodeIntent(playlist, index)).get();
  }

  static String text(Activity activity, int id) {
    TextView view = activity.findViewById(id);
    // Any visibility other than VISIBLE, whether GONE or INVISIBLE, maps to "(hidden)", so a test
    // can tell a hidden line from a shown empty one.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
  }

  /** Selects a shown item of the screen's options menu, as a tap on it does. */
  static void select(Activity activity, int id) {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    MenuItem item = toolbar.getMenu().findItem(id);
    // performIdentifierAction below reports a miss only through its return value, which is
    // ignored, so this check is what makes an absent or hidden item fail the test.
    assertTrue("menu item shown", item != null && item.isVisible());
    toolbar.getMenu().performIdentifierAction(id, 0);
  }

  /** Long-presses the view and returns the titles of the context menu that opens. */
  static List<String> contextMenu(View view) {
    assertTrue(view.performLongClick());
    // The long press is expected to show an AlertDialog that lists the entries; the cast fails if
    // the latest dialog is of another kind.
    ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).toString());
    return titles;
  }

  static void chooseFromContextMenu(String title) {
    // Reads the same latest dialog that contextMenu opened, so it must follow a contextMenu call.
    android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = dialog.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i).toString().equals(title)) {
        // The first entry whose title matches is clicked, with no row view, and the search stops
        // there.
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        return;
      }
    }
    throw new AssertionError("no " + title);
  }

  /** Static state lives as long as the process; each test is a new process for the app. */
  @org.junit.Before
  public void freshProcess() {
    // Clearing the static field makes AudioCacheService start with no cache maps, so records
    // loaded by an earlier test cannot leak into this one.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
  }

  /** A cache file that records the episode as downloaded, as an earlier run left it. */
  void saveDownloaded(String uri) throws Exception {
    // The map is built without a context only to reach its directory and record the entry; saveTo
    // then writes it to the app's audio_cache.dat.
    AudioCacheMap cache = new AudioCacheMap(null);
    // The file name is fixed, so the record points at an empty ep1.mp3 whatever the uri; the tests
    // call this once, before any screen launches.
    File file = new File(cache.getDirectory(), "ep1.mp3");
    file.getParentFile().mkdirs();
    file.createNewFile();
    cache.setFilePath(uri, file.getPath());
    cache.setCached(uri, true);
    cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
    cache.saveTo(app, "audio_cache.dat");
  }

  AudioService player() {
    return host.service(AudioService.class);
  }

  @Test
  public void aRowTappedInTheListOpensTheEpisodeWithItsDetails() throws Exception {
    Playlist playlist = playlist();
    // Writes the playlist where the launcher list loads it, so the list opens on these three
    // items.
    try (DataOutputStream out = new DataOutputStream(
        app.openFileOutput("Podcast32596_playlist.json", Context.MODE_PRIVATE))) {
      new Playlist.Loader(playlist).saveTo(out);
    }
    saveDownloaded(URI + "1.mp3");

    Activity list = host.launch(host.launcherIntent()).get();
    RecyclerView rows = list.findViewById(R.id.recycler);
    // Row 1 is the dated 1:02:05 item marked as downloaded above; the click only records the next
    // activity, which the test then launches itself.
    rows.findViewHolderForAdapterPosition(1).itemView.performClick();
    Intent next = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast32596_Episode.class.getName(), next.getComponent().getClassName());
    Activity episode = host.launch(next).get();

    assertEquals("Second wind", text(episode, R.id.title_text));
    // Index 1 shows as "2 of 3": the position is one-based and the count is the playlist size.
    assertEquals("2 of 3", text(episode, R.id.track_text));
    assertEquals("Mar 4, 2024", text(episode, R.id.date_text));
    assertEquals("About Second wind", text(episode, R.id.description_text));
    assertEquals("Downloaded", text(episode, R.id.status_text));
    assertEquals("1:02:05", text(episode, R.id.time_total));
  }

  @Test
  public void showTrackRules() throws Exception {
    Playlist playlist = playlist();
    AudioItem item = playlist.items.get(2);
    item.lastModified = "Spring 2024"; // unreadable: shown as it is
    item.description = null;
    item.duration = 0; // unknown: no total shown
    Activity episode = episode(playlist, 2);
    assertEquals("Spring 2024", text(episode, R.id.date_text));
    assertEquals("No description", text(episode, R.id.description_text));
    assertEquals("", text(episode, R.id.time_total));
    assertEquals("", text(episode, R.id.status_text)); // nothing cached, nothing playing

    // no date hides the line; an index with no item shows nothing
    Activity first = episode(playlist(), 0);
    assertEquals("(hidden)", text(first, R.id.date_text));
    // A fresh playlist is used each time because the one above was edited; index 7 lies past the
    // three items.
    Activity none = episode(playlist(), 7);
    assertEquals("", text(none, R.id.title_text));
  }

  @Test
  public void gotoCurrentTrackShowsTheTrackTheServicePlays() throws Exception {
    Playlist playlist = playlist();
    Activity first = episode(playlist, 0);
    // Playing track 0 from this screen makes it the service's current track before another screen
    // opens.
    first.findViewById(R.id.play).performClick();
    host.settle();
    assertEquals(AudioService.PlayerState.Playing, player().state);

    Activity third = episode(playlist, 2);
    assertEquals("Third time", text(third, R.id.title_text));
    // The third screen still shows track 2 until this item points it at the track the service
    // plays.
    select(third, R.id.goto_current_track);
    assertEquals("First steps", text(third, R.id.title_text));
    assertEquals("1 of 3", text(third, R.id.track_text));
  }

  @Test
  public void optionsMenuRewindsAndStops() throws Exception {
    Activity episode = episode(playlist(), 0);
    episode.findViewById(R.id.play).performClick();
    // Runs three simulated seconds; the checks accept 2000 ms to leave slack rather than require
    // 3000.
    host.runFor(Duration.ofSeconds(3));
    SeekBar bar = episode.findViewById(R.id.seekbar);
    assertTrue(player().getPosition() >= 2000);
    assertTrue(bar.getProgress() >= 2000);

    select(episode, R.id.rewind);
    host.settle();
    // Rewind seeks back to the start: the position is under a second, the progress is 0 and the
    // clock reads 0:00.
    assertTrue(player().getPosition() < 1000);
    assertEquals(0, bar.getProgress());
    assertEquals("0:00", text(episode, R.id.time_current));

    select(episode, R.id.stop);
    host.settle();
    assertEquals(AudioService.PlayerState.Stopped, player().state);
    // After stop the screen swaps back to showing the play button.
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void playButtonContextMenuOffersWhatFitsTheTrack() throws Exception {
    saveDownloaded(URI + "1.mp3");
    // Track 1 matches the record written by saveDownloaded, so its menu offers Play and Delete;
    // track 0 has no record and offers only Stream.
    Activity cached = episode(playlist(), 1);
    assertEquals(List.of("Play", "Delete"), contextMenu(cached.findViewById(R.id.play)));

    Activity episode = episode(playlist(), 0);
    assertEquals(List.of("Stream"), contextMenu(episode.findViewById(R.id.play)));
    chooseFromContextMenu("Stream");
    host.runFor(Duration.ofSeconds(2));
    assertEquals(AudioService.PlayerState.Playing, player().state);

    // the cache status of a stream stays NONE here, so Stream is offered again
    assertEquals(List.of("Stream", "Pause", "Stop", "Rewind"),
        contextMenu(episode.findViewById(R.id.pause)));
    // The menu is still open from the long press on the pause button, and picking Pause there
    // leaves the service Paused.
    chooseFromContextMenu("Pause");
    host.settle();
    assertEquals(AudioService.PlayerState.Paused, player().state);
  }
}
