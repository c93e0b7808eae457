package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every playing screen has, run on each screen by its subclass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    Host host;
    private ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;
    private ShoutcastServer shoutcast;

    abstract Class<? extends AndromoActivity> screen();

    abstract String title();

    @Before
    public void setUp() {
        host = new Host();
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        if (shoutcast != null) {
            shoutcast.stop();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the context menu entry of that group. */
    private void pickFromRowMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(picked);
        host.run();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void listsTheTracksAndATappedRowPlays() {
        assertEquals(title(), activity.getSupportActionBar().getTitle());
        assertEquals("Takbir Live", ((TextView) row(2).findViewById(R.id.row_title)).getText());
        row(1).performClick();
        host.run();
        assertEquals("Takbir 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndTheTransportButtonsMove() {
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Takbir 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.prev);
        assertEquals("Takbir 1", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, audio().getPosition());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAfterRecreation() {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        controller.recreate();
        activity = controller.get();
        host.run();
        activity.invalidateOptionsMenu();
        shadowOf(activity).getOptionsMenu();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshRebuildsTheList() {
        Playlist before = audio().getPlaylist();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        assertNotSame(before, audio().getPlaylist());
        assertEquals("Takbir 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Settings.System.canWrite(activity));
        pickFromRowMenu(1, 1);
        assertEquals(8044, soundSize(Settings.System.RINGTONE));
        pickFromRowMenu(0, 3);
        assertEquals(8044, soundSize(Settings.System.ALARM_ALERT));
        assertEquals(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());
    }

    /** The size of the default sound's copy. */
    private int soundSize(String setting) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(Uri.parse(Settings.System.getString(activity.getContentResolver(), setting)));
        int size = 0;
        while (in.read() != -1) {
            size++;
        }
        in.close();
        return size;
    }

    @Test
    public void withoutWriteSettingsItIsAskedForFirst() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(activity));
        pickFromRowMenu(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
    }

    @Test
    public void shareSendsTheTrackText() {
        pickFromRowMenu(1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Takbir 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog trackInfoDialog(int index) throws InterruptedException {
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
        shoutcast = new ShoutcastServer(8010);
        shoutcast.listeners = 5;
        shoutcast.songTitle = "Allahu Akbar, live";
        shoutcast.start();
        Dialog dialog = trackInfoDialog(2);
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
        dialog = trackInfoDialog(1);
        assertEquals("Takbir 2", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackSaysSo() {
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
