/*
 * Runs the shared TrackInfoTest checks on Audio528277 with the title it expects.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528277Test extends TrackInfoTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528277.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 8";
    }
}
