/*
 * Closes dialog 3 on Audio528277 and shows unable_to_get_track_info as a long toast; no field,
 * flag or endFetch call is involved.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528277_TrackInfoErrorRunnable implements Runnable {
    final Audio528277 activity;

    Audio528277_TrackInfoErrorRunnable(Audio528277 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
