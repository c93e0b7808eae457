/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in its place.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

		final Audio528269 owner;

		TrackInfoErrorTask(Audio528269 audio528269) {
			owner = audio528269;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
