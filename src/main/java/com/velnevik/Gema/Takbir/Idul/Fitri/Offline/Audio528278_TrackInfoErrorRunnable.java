/*
 * Built by Audio528278.createNoTrackRunnable; unlike the show runnable it neither calls endFetch
 * nor sets showingTrackInfo, and shows no dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528278_TrackInfoErrorRunnable implements Runnable {
	final Audio528278 activity;
	
	Audio528278_TrackInfoErrorRunnable(Audio528278 _activity) {
		activity = _activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows the failure as a long toast (1 is Toast.LENGTH_LONG).
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
