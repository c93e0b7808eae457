/*
 * Always answers STREAM as the player type; the context it is given is never read.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;

/**
 * The player settings. The app plays every track by streaming it through AudioService.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
