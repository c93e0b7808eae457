/*
 * Runs the shared TrackInfoTest checks on Audio528271 with the title it expects.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528271Test extends TrackInfoTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528271.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 6";
    }
}
