/*
 * Runs the same three checks against each screen's playlist manager, loaded by name from the
 * screen prefix, and treats each manager only as an IntentService reached by reflection. The
 * checks are a load of a file that is not JSON, a cancel sent before an expand, and a pending play
 * in AudioService that waits for the list. A screen's action names, resource arrays, preferences
 * and seed setter are all derived from its screen name. A manager that breaks the naming shows up
 * as a reflection failure or an unmatched action.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What every screen's playlist manager does on a failed load, a cancel and an expansion. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The second value is put between the prefix and the action name: Audio528271 takes
        // "LOAD", the others "action.LOAD".
        return Arrays.asList(new Object[][] {
                {"Audio528268", "action."}, {"Audio528269", "action."}, {"Audio528271", ""},
                {"Audio528272", "action."}, {"Audio528274", "action."}, {"Audio528276", "action."},
                {"Audio528277", "action."}, {"Audio528278", "action."}, {"Audio528280", "action."}});
    }

    private final String screen;
    private final String prefix;
    private final String actions;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private IntentService manager;

    public PlaylistManagersTest(String screen, String actions) {
        this.screen = screen;
        this.prefix = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline." + screen + ".PlaylistManager.";
        this.actions = actions;
    }

    @Before
    public void setUp() throws Exception {
        // Only the failure broadcasts are recorded; a successful expand or load adds nothing.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The recorded name keeps "broadcast.", so entries read "broadcast.ERROR".
                broadcasts.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        // The class name is the test's package plus the screen name plus "_PlaylistManager", e.g.
        // "Audio528269_PlaylistManager".
        manager = Robolectric.buildService(Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
    }

    private void handle(Intent intent) throws Exception {
        // onHandleIntent is looked up on the concrete class because it is protected and not
        // reachable through the IntentService type.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot; null means no
        // status was ever written.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** What a screen does before EXPAND: a seed with the key, stored in the manager's slot. */
    private Intent expandIntent() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.key = screen + "/playlist";
        // Any static setter taking one Playlist gets a freshly built seed, so a manager whose slot
        // setter has another name is never seeded.
        for (Method method : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.invoke(null, seed.build());
            }
        }
        Intent intent = new Intent(prefix + actions + "EXPAND", null, context, manager.getClass());
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to "types" and the others are lower-cased, e.g. FILES becomes
            // "Audio528269_track_files"; getIdentifier gives 0 when no such array exists.
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        // Text that is not a playlist is written under the name the load reads, so the file is
        // found but cannot be parsed.
        OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent load = new Intent(prefix + actions + "LOAD", null, context, manager.getClass());
        load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        handle(load);
        assertEquals("ERROR_LOADING", status());
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() throws Exception {
        // The cancel comes before the expand, and a single "broadcast.ERROR" entry shows the
        // cancel is reported once and not again.
        manager.onStartCommand(new Intent(prefix + actions + "CANCEL", null, context, manager.getClass()), 0, 1);
        handle(expandIntent());
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals("[broadcast.ERROR]", broadcasts.toString());
    }

    @Test
    public void aPlayWaitingForTheListStartsOnTheExpandedTracks() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        // The play names a playlist id and a pending LOAD intent, so the service has a way to ask
        // for a list it does not hold yet.
        play.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID", screen + "/playlist");
        play.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, new Intent(prefix + actions + "LOAD", null, context, manager.getClass()), 0));
        service.onStartCommand(play, 0, 1);
        // The expand finishes the list the service was waiting for, and the service is expected to
        // start playing it.
        handle(expandIntent());
        assertEquals("EXPANDED", status());
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().size() >= 2);
    }
}
