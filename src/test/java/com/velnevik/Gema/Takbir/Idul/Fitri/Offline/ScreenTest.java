/*
 * Holds playback tests that every playing screen shares; each concrete subclass supplies the
 * screen. The tests tap rows, transport buttons and menu items on the live activity. host.run then
 * delivers the intents those clicks start to AudioService, and the tests check the service state
 * and the views it updates. Several tests recreate the activity to check that shuffle, repeat and
 * a shortcut track survive, or don't replay, across recreation.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playing jobs every playing screen has, run on each screen by its subclass.
 */
public abstract class ScreenTest extends TrackInfoTest {
    @Test
    public void aTappedRowPlays() {
        // Row 1 is the second track; host.run delivers the play intent the tap starts and idles
        // the looper so the view shows the result.
        row(1).performClick();
        host.run();
        assertEquals("Takbir 2", text(R.id.track_title));
        // The 3000 ms track length from the host is shown as "0:03".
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
        // Advancing the clock 600 ms reaches the blink while paused, which hides the current time.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Takbir 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.prev);
        assertEquals("Takbir 1", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the way a user drag reports it, and
        // 2000 ms shows as "0:02".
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
    public void aShortcutTrackPlaysOnceAndNotAgainAfterRecreation() {
        // Playback is stopped first, so the AutoPlayTrack extra is what starts track 1 on the new
        // activity.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen(), new Intent(host.app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.run();
        assertEquals("Takbir 2", audio().getTitle());
        click(R.id.pause);
        // The recreated activity gets the same launch intent, and the state stays Paused, which
        // shows the shortcut track is not played again.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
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
        // The menu is rebuilt after recreation, so its checked items must come from the service's
        // modes.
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
        // Refresh must put a new playlist object on the service that holds the same tracks.
        assertNotSame(before, audio().getPlaylist());
        assertEquals("Takbir 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws IOException {
        // Both permissions are granted so canWrite holds and the copy can be written; row menu
        // item 1 sets the ringtone, and item 3 sets the alarm.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Settings.System.canWrite(activity));
        pickFromRowMenu(1, 1);
        // Both copies are expected to be 8044 bytes, the same size for the ringtone and the alarm.
        assertEquals(8044, soundSize(Settings.System.RINGTONE));
        pickFromRowMenu(0, 3);
        assertEquals(8044, soundSize(Settings.System.ALARM_ALERT));
        // The stored setting must match the URI that RingtoneManager reports as the default
        // ringtone.
        assertEquals(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());
    }

    /** The size of the default sound's copy. */
    private int soundSize(String setting) throws IOException {
        // Counts the bytes behind the URI stored in the setting, reading one at a time until -1.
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
        // Setting the app op to MODE_ERRORED makes canWrite false, so item 2 shows a dialog
        // instead of writing.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(activity));
        pickFromRowMenu(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog is expected to open the system's write-settings screen for a
        // result.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
    }

    @Test
    public void shareSendsTheTrackText() {
        // Row menu item 4 shares the track, and the text names the track's title.
        pickFromRowMenu(1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Takbir 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
