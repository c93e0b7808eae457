/*
 * Reports a failed track lookup on Audio528272; it calls neither endFetch nor showDialog(2) and
 * changes no track info field or flag.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528272_TrackInfoErrorRunnable implements Runnable {

	final Audio528272 activity;

	Audio528272_TrackInfoErrorRunnable(Audio528272 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}

}
