/*
 * Checks the SHUFFLE rule of Playlist.advance. shufflePicks builds a new three-item asset playlist
 * 200 times, sets the current index, advances once for a MANUAL reason and collects every index
 * that advance lands on.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shuffle rule by which Playlist picks the next track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdvanceTest {
    /** The indexes that SHUFFLE picks next, from the given current one, in many tries. */
    private static Set<Integer> shufflePicks(int current) {
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            // A new playlist is built on each try, so earlier advances cannot sway the next pick.
            Playlist playlist = new Playlist.Builder(null).build();
            for (String uri : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
                playlist.items.add(new AudioItem(uri, uri, "", AudioItem.Source.ASSET));
            }
            playlist.playOrder = Playlist.ShuffleMode.SHUFFLE;
            playlist.setCurrentIndex(current);
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            picked.add(playlist.getCurrentIndex());
        }
        return picked;
    }

    @Test
    public void shufflePicksAnyTrackButTheCurrentOne() {
        assertEquals(Set.of(0, 1, 2), shufflePicks(-1)); // no track yet: the last one too
        // From index 1 only 0 and 2 appear, so a manual shuffle advance never repeats the current
        // track.
        assertEquals(Set.of(0, 2), shufflePicks(1));
    }
}
