/*
 * Tests Playlist on its own, without resources: end-of-list handling under each repeat mode, a
 * shuffle that visits each track once, and an expander cancelled before build.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file names double as titles and descriptions, and every track is an asset, so tracks
     * differ only by index.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track_" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        Playlist playlist = playlist(3);
        // From the last of three tracks, an automatic advance with no repeat mode returns false
        // and stays on 2; ONE_TRACK repeats 2 automatically, but a manual advance wraps to 0;
        // ALL_TRACKS wraps 2 to 0, and previous goes from 0 back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheDisplayOrder() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        // Eight manual advances must land on eight different indices, and a ninth returns false
        // because the shuffled order is used up.
        for (int i = 0; i < 8; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(8, visited.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // Shuffling changes only the play order: the item at display index 3 is still
        // "track_3.wav".
        assertEquals("track_3.wav", playlist.getItem(3).url);
    }

    @Test
    public void aCancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // The cancel comes before any tracks are added, and build is expected to return null
        // instead of a partial playlist.
        expander.cancel();
        assertEquals(null, expander.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"asset"}).build());
    }
}
