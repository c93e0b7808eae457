/*
 * Shared Robolectric tests for the track list and its track-info dialog, which each subclass runs
 * against its own screen by supplying screen() and title(). setUp builds the activity with a fresh
 * Host, and every helper that acts on the UI calls host.run() before anything is asserted. The
 * track-info dialog is reached by building a row's context menu and selecting its group-6 entry,
 * then waiting until the latest dialog is an AlertDialog. Live-stream cases start a local
 * ShoutcastServer on port 8010, which tearDown stops.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A screen under Robolectric with its host, and the track-info jobs every screen has, run on
 * each screen by its subclass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackInfoTest {
    Host host;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;
    /**
     * Set only by the live-stream tests; it stays null otherwise, which tearDown checks.
     */
    ShoutcastServer shoutcast;

    abstract Class<? extends AndromoActivity> screen();

    abstract String title();

    @Before
    public void setUp() {
        host = new Host();
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist before any test runs.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 8010, which trackInfoErrorPaths binds again partway
        // through.
        if (shoutcast != null) {
            shoutcast.stop();
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at 1080x1920 makes the list create its child views, since
        // getChildAt finds none before layout; index is a child position, so only rows laid out
        // within that size can be reached.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the context menu entry of that group. */
    void pickFromRowMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        MenuItem picked = null;
        // Every item is scanned and the last one in the group wins; if none matches, null is
        // passed to onContextItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(picked);
        host.run();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void listsTheTracks() {
        assertEquals(title(), activity.getSupportActionBar().getTitle());
        assertEquals("Takbir 1", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Takbir Live", ((TextView) row(2).findViewById(R.id.row_title)).getText());
    }

    Dialog trackInfoDialog(int index) throws InterruptedException {
        // Group 6 picks the track-info entry; the wait ends once an AlertDialog is the latest
        // dialog, so the one returned is that dialog.
        pickFromRowMenu(index, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws InterruptedException {
        Dialog dialog = trackInfoDialog(0);
        assertEquals("Takbir 1", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Takbir Idul Fitri, first recording", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The count of 5 drives both numbers in the expected status, since the server reports
        // unique listeners equal to current ones.
        shoutcast = new ShoutcastServer(8010);
        shoutcast.listeners = 5;
        shoutcast.songTitle = "Allahu Akbar, live";
        shoutcast.start();
        Dialog dialog = trackInfoDialog(2);
        // The stream's title and the song title are joined by a blank line.
        assertEquals("Takbir Live\n\nAllahu Akbar, live", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online\n5 listeners (5 unique)"));
    }

    @Test
    public void trackInfoErrorPaths() throws Exception {
        // No status server: the dialog shows the title alone, and the stream is not asked again.
        Dialog dialog = trackInfoDialog(2);
        assertEquals("Takbir Live", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        shoutcast = new ShoutcastServer(8010);
        shoutcast.start();
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        dialog = trackInfoDialog(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // An asset that cannot be opened gives the title alone too.
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).url = "missing.wav";
        // Row 1 now points at a file that does not exist, so opening the asset fails; the title
        // still shows but the artist line is hidden.
        dialog = trackInfoDialog(1);
        assertEquals("Takbir 2", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackSaysSo() {
        // With no row picked first, showing dialog 3 produces the toast checked below.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
