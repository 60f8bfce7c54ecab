package com.ixronia.alroqia_char3iya_mp3;

import static com.ixronia.alroqia_char3iya_mp3.Playlist.AdvanceReason.MANUAL;
import static com.ixronia.alroqia_char3iya_mp3.Playlist.AdvanceReason.TRACK_ENDED;
import static com.ixronia.alroqia_char3iya_mp3.Playlist.RepeatMode.ALL_TRACKS;
import static com.ixronia.alroqia_char3iya_mp3.Playlist.RepeatMode.OFF;
import static com.ixronia.alroqia_char3iya_mp3.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which Playlist moves to the next and the previous track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdvanceTest {
    /** Three tracks, the given one current. */
    private static Playlist playlist(Playlist.RepeatMode repeat, int current) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        for (String uri : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            playlist.items.add(new AudioItem(uri, uri, "", AudioItem.Source.ASSET));
        }
        playlist.setCurrentIndex(current);
        return playlist;
    }

    private static void assertAdvance(boolean moved, int index, Playlist playlist, Playlist.AdvanceReason reason) {
        assertEquals(moved, playlist.advance(reason));
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        assertAdvance(true, 2, playlist(OFF, 1), TRACK_ENDED);
        assertAdvance(true, 0, playlist(OFF, -1), MANUAL); // no track yet: the first
        // repeat off: nothing after the last track
        assertAdvance(false, 2, playlist(OFF, 2), TRACK_ENDED);
        assertAdvance(false, 2, playlist(OFF, 2), MANUAL);
        // one track: an ended track plays again; the user's next still moves on
        assertAdvance(true, 1, playlist(ONE_TRACK, 1), TRACK_ENDED);
        assertAdvance(true, 2, playlist(ONE_TRACK, 2), TRACK_ENDED);
        assertAdvance(true, 2, playlist(ONE_TRACK, 1), MANUAL);
        // all tracks: after the last, the first
        assertAdvance(true, 0, playlist(ALL_TRACKS, 2), TRACK_ENDED);
        assertAdvance(true, 0, playlist(ALL_TRACKS, 2), MANUAL);
        // an empty playlist has no next track
        Playlist empty = new Playlist.Builder(null).build();
        assertFalse(empty.advance(MANUAL));
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyForAllTracks() {
        Playlist playlist = playlist(OFF, 2);
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] {OFF, ONE_TRACK}) {
            playlist = playlist(repeat, 0);
            assertFalse(playlist.previous());
            assertEquals(0, playlist.getCurrentIndex());
        }
        playlist = playlist(ALL_TRACKS, 0);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
