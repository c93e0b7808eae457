/*
 * Runs the shared TrackInfoTest checks on Audio528276 with the title it expects.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528276Test extends TrackInfoTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528276.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 7";
    }
}
