/*
 * Runs the shared screen checks on Audio528268, overriding the track-info check: showing dialog 3
 * without a track must raise no toast.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;

public class Audio528268Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528268.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri";
    }

    /** This screen only closes the progress dialog, with no word. */
    @Override
    @Test
    public void trackInfoWithoutATrackSaysSo() {
        activity.showDialog(3);
        host.run();
        // This holds only when no toast at all was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
