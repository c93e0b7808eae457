/*
 * Runs the shared TrackInfoTest checks on Audio528278 with the title it expects.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528278Test extends TrackInfoTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528278.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 9";
    }
}
