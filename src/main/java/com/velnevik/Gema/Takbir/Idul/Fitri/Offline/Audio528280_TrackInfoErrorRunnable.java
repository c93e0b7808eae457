/*
 * Reports a failed track info lookup on Audio528280: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

// operation to report when no info found about this track
final class Audio528280_TrackInfoErrorRunnable
implements Runnable
{
    // constructor
    Audio528280_TrackInfoErrorRunnable(Audio528280 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, so it does not stay open once lookup has given up.
        this.activity.removeDialog(3);
        // Only the toast is shown; endFetch, the trackInfo fields and showingTrackInfo are left as
        // they are, unlike the show and loaded paths.
        final Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    /////////////////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////////////////

    private final Audio528280 activity;
    
} // Audio528280_TrackInfoErrorRunnable
