/*
 * Points the shared ScreenTest checks at Audio528274 and the title it must show.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528274Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528274.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 4";
    }
}
