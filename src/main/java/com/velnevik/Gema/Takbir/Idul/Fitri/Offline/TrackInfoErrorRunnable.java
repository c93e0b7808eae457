/*
 * Runnable that closes dialog 3 on the owning activity and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio528274 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    Toast toast = Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		);
	    toast.show();
	}

	final Audio528274 owner;
}
