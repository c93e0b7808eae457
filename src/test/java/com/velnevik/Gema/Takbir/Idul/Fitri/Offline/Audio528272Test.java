/*
 * Points the shared ScreenTest checks at Audio528272 and the title it must show.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528272Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528272.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 3";
    }
}
