/*
 * Tests the Audio528268 playlist manager, an IntentService, by calling onHandleIntent on the test
 * thread and recording the local broadcasts it sends. An expand builds the three tracks from
 * resource arrays into a seeded playlist and saves them to a JSON file. A later load reads that
 * file back and grades it FRESH or STALE against a maximum age. Results are checked through the
 * static last-playlist slot, the stored status and the order of the broadcasts.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names of this manager share this prefix; the extras use the shorter
     * EXTRA prefix without the screen name.
     */
    private static final String PREFIX = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.";
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.";
    private static final String FILENAME = "Audio528268_playlist.json";

    private Context context;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // The filter also accepts broadcasts that carry the default category, since a filter
        // matches only if it holds every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the bare name after "broadcast." is kept, e.g. "PLAYLIST_SAVED", so the
                // list reads as a plain sequence.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /** What the activity does before EXPAND: a seed with the key, stored in the manager's slot. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.key = "Audio528268/playlist_2";
        // The seed carries only the key; the expanded playlist is expected to keep it as its id.
        Audio528268_PlaylistManager.setLastPlaylist(seed.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio528268_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528268_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528268_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528268_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528268_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // Saving after expanding writes FILENAME, which is what the load tests read back.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio528268_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // A maximum age of 86400000 ms is one day, far older than any file written during the
        // test.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Audio528268_PlaylistManager handle(Intent intent) {
        // Every intent gets a new manager, so nothing but the file, the preferences and the static
        // slot carries over between calls.
        Audio528268_PlaylistManager manager = Robolectric.buildService(Audio528268_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void expandThenLoadGivesBackTheSavedTracks() {
        handle(expandIntent());
        assertEquals(PlaylistStatus.SAVED, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio528268_PlaylistManager.getLastPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio528268/playlist_2", expanded.id);

        // Clearing the slot makes sure the loaded playlist comes from the file and not from the
        // expand.
        Audio528268_PlaylistManager.setLastPlaylist(null);
        handle(loadIntent(86400000L));
        assertEquals(PlaylistStatus.FRESH, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio528268_PlaylistManager.getLastPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Takbir 2", loaded.getItem(1).title);
        assertTrue(loaded.getItem(2).source.isLiveStream());
        // Expand and save broadcast in that order, then the load adds PLAYLIST_LOADED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
    }

    @Test
    public void loadWithoutAFileIsNotLoaded() {
        handle(loadIntent(86400000L));
        // With no file written, the status is NOT_FOUND and only PLAYLIST_NOT_LOADED is sent.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndMaxAgeZeroNeverIs() throws InterruptedException {
        handle(expandIntent());
        // After 20 ms the file is older than the 10 ms limit and is expected to be STALE, while a
        // limit of 0 is expected to accept a file of any age.
        Thread.sleep(20);
        handle(loadIntent(10L));
        assertEquals(PlaylistStatus.STALE, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        handle(loadIntent(0L));
        assertEquals(PlaylistStatus.FRESH, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsALaterLoad() {
        handle(expandIntent());
        Audio528268_PlaylistManager.setLastPlaylist(null);
        broadcasts.clear();
        Audio528268_PlaylistManager manager = Robolectric.buildService(Audio528268_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand as the system would deliver it, and the later
        // load on the same manager is expected to see it, leave the slot null and send only ERROR.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Audio528268_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(loadIntent(0L));
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio528268_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertNull(Audio528268_PlaylistManager.getLastPlaylist());
        assertEquals("[ERROR]", broadcasts.toString());
    }
}
