/*
 * Tests AudioService by calling onStartCommand directly with play, pause, stop and next intents,
 * then draining the main looper before checking the result. Each test starts from the same
 * three-track playlist, with every track 3000 ms long, already set on the service. The tests cover
 * the state, the current index, the title and the end-of-list handling under the repeat and
 * shuffle modes.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's media player: every track lasts 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The media info provider must be set before the service is created, so every player it
        // opens reports 3000 ms; getDuration in the first test depends on this.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The key becomes the playlist id, and the three tracks come from the screen's resource
        // arrays, so index 1 is titled "Takbir 2".
        expander.key = "Audio528268/playlist_2";
        playlist = expander.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio528268_track_files,
                R.array.Audio528268_track_titles, R.array.Audio528268_track_descriptions, R.array.Audio528268_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, which pause, stop and next use to
     * act on the current track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Work the service posts to the main looper, such as player callbacks, runs here, so the
        // assertions see the settled state.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playReachesPlayingOnTheTrack() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Takbir 2", service.getTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(3000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // The test expects position -1 once the service is stopped.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextFollowsRepeatAtTheEndOfTheList() {
        // Index 2 is the last of three tracks: with the default repeat mode, next has nowhere to
        // go and stops, while ALL_TRACKS wraps to index 0, "Takbir 1".
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Takbir 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextFollowsTheShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[3];
        // Starting from -1, three manual advances visit the shuffle order from its first entry;
        // the recorded indices are the order that next must follow.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }

        send(service.getPlayAction(), order[0]);
        send(service.getNextAction(), -1);
        assertEquals(order[1], playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(order[2], playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A fourth next runs past the last shuffled track and is expected to stop playback.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
    }
}
