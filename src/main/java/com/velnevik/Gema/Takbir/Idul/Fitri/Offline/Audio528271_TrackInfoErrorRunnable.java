/*
 * Built by Audio528271.createNoTrackRunnable; unlike the show runnable it calls neither endFetch
 * nor showDialog(2), and leaves showingTrackInfo as it was.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class Audio528271_TrackInfoErrorRunnable implements Runnable
{
    final Audio528271 audio;
    
    Audio528271_TrackInfoErrorRunnable(final Audio528271 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
