/*
 * Built by Audio528276.createNoTrackRunnable; unlike the show runnable it skips endFetch and
 * showDialog(2), leaving showingTrackInfo unchanged.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528276_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio528276 activity;

  Audio528276_TrackInfoErrorRunnable(Audio528276 audio)
  {
    this.activity = audio;
  }

  /**
   * Closes dialog 3 and shows a long toast. No track info fields are changed.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
