package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

public class Audio528268Test extends ScreenTest {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio528268.class;
    }

    @Override
    String title() {
        return "Takbir Idul Fitri";
    }
}
