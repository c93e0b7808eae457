/*
 * Points the shared ScreenTest checks at Audio528269 and the title it must show.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528269Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528269.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 2";
    }
}
