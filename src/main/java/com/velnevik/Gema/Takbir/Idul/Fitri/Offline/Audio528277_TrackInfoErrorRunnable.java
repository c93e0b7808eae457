package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528277_TrackInfoErrorRunnable implements Runnable {
    final Audio528277 outer;

    Audio528277_TrackInfoErrorRunnable(Audio528277 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
