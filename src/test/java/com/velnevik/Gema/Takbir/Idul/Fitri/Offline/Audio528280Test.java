/*
 * Points the shared ScreenTest checks at Audio528280 and the title it must show.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528280Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528280.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri 5";
    }
}
