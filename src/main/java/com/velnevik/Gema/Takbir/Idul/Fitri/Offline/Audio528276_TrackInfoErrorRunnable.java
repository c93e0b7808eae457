package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.widget.Toast;

final class Audio528276_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio528276 this$0;

  Audio528276_TrackInfoErrorRunnable(Audio528276 audio)
  {
    this.this$0 = audio;
  }

  /**
   * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG. No track info
   * fields are changed.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
