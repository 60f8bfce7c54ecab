/*
 * Runs playback end to end across the launcher list (Podcast32596), the episode screen and the
 * AudioService that AppHost exposes, with simulated media whose length host.mediaDurationMs sets.
 * Helpers open the list, fire row context-menu entries by group and row index, and tap buttons and
 * toolbar items, letting the host settle after each step. The tests then compare the service's
 * state and currentTrackIndex with the row status and the seek bar. Some reach the episode screen
 * from a row tap and drive the activity lifecycle by hand to mimic leaving and returning to the
 * list.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixronia.alroqia_char3iya_mp3.AudioService.PlayerState;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: playback through the list and episode screens and AudioService, run as the app joins
 * them. The list uses the bundled playlist: 0 and 1 are downloadable files, 2 a live stream, 3 the
 * asset intro.wav. The MediaPlayer is simulated, so no track touches the network.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public final AppHost host = new AppHost();

    /**
     * Kept so tests can move the list through pause, stop, restart and destroy; openList sets both
     * fields and must run before any helper that reads list.
     */
    private ActivityController<Podcast32596> listController;
    private Podcast32596 list;

    @SuppressWarnings("unchecked")
    private void openList() throws Exception {
        // The launcher intent opens Podcast32596, so the controller the host returns is cast to
        // that type.
        listController = (ActivityController<Podcast32596>) host.launch(host.launcherIntent());
        list = listController.get();
    }

    /** Chooses the row context menu's entry of the group for the row at index. */
    private void contextItem(int group, int index) {
        // The row index travels as the item id and the group picks the action, and
        // onContextItemSelected must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(list.onContextItemSelected(item));
        host.settle();
    }

    /** Opens the list and plays its row at index from the row's context menu. */
    private AudioService playFromList(int index) throws Exception {
        openList();
        contextItem(Podcast32596.MENU_GROUP_PLAY_FROM_CONTEXT_MENU, index);
        // The service is looked up only after the pick has settled, once playback has started.
        return host.service(AudioService.class);
    }

    private View row(int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Scrolls first because RecyclerView has no view holder for a row that is not laid out,
        // and findViewHolderForAdapterPosition would then return null.
        recycler.scrollToPosition(index);
        host.settle();
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowStatus(int index) {
        return ((TextView) row(index).findViewById(R.id.episode_status)).getText().toString();
    }

    private void click(View view) {
        // performClick returns false when the view has no click listener, so a button with nothing
        // wired to it fails here.
        assertTrue(view.performClick());
        host.settle();
    }

    /** Picks the item from the options menu the list's toolbar shows. */
    private void menu(int id) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // The toolbar menu must report the action as handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        host.settle();
    }

    private static void assertTrack(AudioService player, int index, PlayerState state) {
        assertEquals(state, player.getState());
        // Stopping leaves the index at -1, so the tests pass -1 together with Stopped.
        assertEquals(index, player.currentTrackIndex);
    }

    /** Lets the track play past its end, into the next one. */
    private void playToEnd(AudioService player) {
        // Runs from the current position to the end plus 200 ms; for a 2000 ms track at 500 ms
        // that is 1700 ms, enough to cross into what follows.
        host.runFor(Duration.ofMillis(host.mediaDurationMs - player.getPosition() + 200));
    }

    @Test
    @Config(qualifiers = "tr") // a locale whose upper case of "i" is not "I"
    public void contextMenuPlayPlaysTheEpisodeAndItsRowShowsIt() throws Exception {
        AudioService player = playFromList(1);
        assertTrack(player, 1, PlayerState.Playing);
        assertEquals("Episode 2", player.getCurrentItem().title);
        assertEquals(list.getString(R.string.status_playing), rowStatus(1));
        assertEquals("", rowStatus(0));
        host.runFor(Duration.ofMillis(3500));
        // 3500 ms of playback shows as 0:03, in whole seconds only.
        assertEquals("0:03", ((TextView) list.findViewById(R.id.time_current)).getText().toString());
        SeekBar bar = list.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, and its progress is in
        // milliseconds too.
        assertEquals(host.mediaDurationMs, bar.getMax());
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 3000);
    }

    /** Taps the row, plays it on the episode screen that the tap opens, then goes back to the list. */
    private void playOnEpisodeScreen(int index) throws Exception {
        click(row(index));
        // The order follows Android's own: the list stops before the episode screen starts, and on
        // return the episode pauses, the list restarts and resumes, and only then is the episode
        // stopped and destroyed.
        listController.pause().stop();
        ActivityController<?> episode = host.launch(shadowOf(list).getNextStartedActivity());
        // Playing from the episode screen moves the service to this row's track.
        click(episode.get().findViewById(R.id.play));
        episode.pause();
        listController.restart().resume();
        episode.stop().destroy();
        host.settle();
    }

    /** Clicks the button and checks the toast it shows. */
    private void clickAndSee(int id, int message) {
        click(list.findViewById(id));
        // Each indicator tap shows a toast naming the new mode, and the latest toast is read right
        // after the tap.
        assertEquals(list.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlButtonsPausePlayGoToNextAndPreviousShuffleRepeatAndStop() throws Exception {
        AudioService player = playFromList(1);
        playOnEpisodeScreen(2); // the list saved its playlist on track 1 when it went away
        assertTrack(player, 2, PlayerState.Playing);
        clickAndSee(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        clickAndSee(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        clickAndSee(R.id.indicator_repeat, R.string.repeating_current_song);
        // Repeat cycles from off to the current song, then all songs, then off again.
        clickAndSee(R.id.indicator_repeat, R.string.repeating_all_songs);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        clickAndSee(R.id.indicator_repeat, R.string.repeat_is_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        click(list.findViewById(R.id.pause));
        assertTrack(player, 2, PlayerState.Paused);
        assertEquals(list.getString(R.string.status_paused), rowStatus(2));
        click(list.findViewById(R.id.play));
        assertTrack(player, 2, PlayerState.Playing);
        // From track 2, next gives 3, and two taps on previous give 1.
        click(list.findViewById(R.id.next));
        assertTrack(player, 3, PlayerState.Playing);
        click(list.findViewById(R.id.prev));
        click(list.findViewById(R.id.prev));
        assertTrack(player, 1, PlayerState.Playing);
        click(list.findViewById(R.id.stop));
        assertTrack(player, -1, PlayerState.Stopped);
        assertEquals("", rowStatus(1));
        assertEquals("", rowStatus(2)); // its record said STREAMING while the list was away
    }

    @Test
    public void optionsMenuSetsShuffleStoresTheRepeatChoiceAndStops() throws Exception {
        AudioService player = playFromList(1);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // The repeat choice is saved in this SharedPreferences file under REPEAT_MODE, as the
        // enum's name.
        assertEquals("ALL_TRACKS", list.getSharedPreferences(
                "com.ixronia.alroqia_char3iya_mp3.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        menu(R.id.stop);
        assertTrack(player, -1, PlayerState.Stopped);
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() throws Exception {
        // Set before playing, so every track in this test is 2000 ms long and playToEnd stays
        // short.
        host.mediaDurationMs = 2000;
        AudioService player = playFromList(1);
        playToEnd(player); // repeat off: the next track
        assertTrack(player, 2, PlayerState.Playing);
        menu(R.id.repeat_mode_single);
        playToEnd(player); // the same track again
        assertTrack(player, 2, PlayerState.Playing);
        menu(R.id.repeat_mode_all);
        playToEnd(player);
        assertTrack(player, 3, PlayerState.Playing);
        playToEnd(player); // after the last, the first
        assertTrack(player, 0, PlayerState.Playing);
        menu(R.id.repeat_mode_off);
        // The stream group's entry starts track 3 directly, with repeat now off.
        contextItem(Podcast32596.MENU_GROUP_STREAM, 3);
        playToEnd(player); // the last track ends the playlist
        assertTrack(player, -1, PlayerState.Stopped);
    }

    /** Opens the list, taps the row and opens the episode screen that tap asked for. */
    private Podcast32596_Episode openEpisode(int index) throws Exception {
        openList();
        click(row(index));
        // The row tap only records the episode intent; the test launches it itself.
        return (Podcast32596_Episode) host.launch(shadowOf(list).getNextStartedActivity()).get();
    }

    @Test
    public void episodePlayAndPauseButtonsSwap() throws Exception {
        // Track 3 is the bundled intro.wav asset.
        Podcast32596_Episode episode = openEpisode(3);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        click(play);
        AudioService player = host.service(AudioService.class);
        assertTrack(player, 3, PlayerState.Playing);
        // Playing hides play and shows pause, and pausing swaps them back.
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        click(pause);
        assertTrack(player, 3, PlayerState.Paused);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        click(play);
        assertTrack(player, 3, PlayerState.Playing);
        assertEquals(episode.getString(R.string.status_playing),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void episodeSeekBarFollowsThePosition() throws Exception {
        Podcast32596_Episode episode = openEpisode(3);
        click(episode.findViewById(R.id.play));
        host.runFor(Duration.ofMillis(3500));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        int position = host.service(AudioService.class).getPosition();
        assertEquals(host.mediaDurationMs, bar.getMax());
        // The bar lags the player, so its progress may be below the position but never above it,
        // and it is at least 3000 after 3500 ms.
        assertTrue(bar.getProgress() + " of " + position,
                bar.getProgress() >= 3000 && bar.getProgress() <= position);
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void episodeSeekBarDragSeeks() throws Exception {
        Podcast32596_Episode episode = openEpisode(3);
        click(episode.findViewById(R.id.play));
        // Pausing first keeps the position still, so after the drag it can be compared with the
        // bar exactly.
        click(episode.findViewById(R.id.pause));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 0.6f);
        AudioService player = host.service(AudioService.class);
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 4000);
        // The drag seeks the service to exactly the bar's progress.
        assertEquals(bar.getProgress(), player.getPosition());
    }

    /** A finger down on the bar and up again at the fraction of its width. */
    private void drag(View bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the given fraction of the bar's width (0.6 of a 500 pixel bar is 300), and y is its
        // vertical middle.
        float x = bar.getWidth() * fraction;
        float y = bar.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up all land at the same point with the same down and event time, and
            // recycle returns each event to the pool after dispatch.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        host.settle();
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() throws Exception {
        openList(); // saves the bundled playlist to Podcast32596_playlist.json
        // Tearing the list down leaves no AudioService, as the assertNull below confirms, so the
        // pending intent has to start one.
        listController.pause().stop().destroy();
        host.settle();
        assertNull(host.service(AudioService.class));
        Context app = RuntimeEnvironment.getApplication();
        // The pending intent names the playlist and track 3, with a fresh id from IdGenerator; the
        // service holds no playlist, so it has to load this one before playing the intro.
        Podcast32596.createPlayPendingIntent(app, Podcast32596_PlaylistManager.getCurrentPlaylist(), 3, null,
                IdGenerator.next()).send();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrack(player, 3, PlayerState.Playing);
        assertEquals("Podcast32596/podcast_playlist_816280_409637_32596", player.getPlaylist().id);
        assertEquals("Intro", player.getCurrentItem().title);
    }
}
