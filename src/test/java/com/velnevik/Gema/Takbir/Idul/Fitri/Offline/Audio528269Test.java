package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class Audio528269Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528269.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 2";
    }

    @Test
    public void trackInfoWithoutATrackSaysSo() {
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
