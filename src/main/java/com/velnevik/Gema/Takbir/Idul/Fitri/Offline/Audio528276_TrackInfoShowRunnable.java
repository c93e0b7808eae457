/*
 * Built by Audio528276.createUnreadableRunnable. It ends the lookup without any TrackInfo: it
 * clears dialog 3 and calls endFetch and dropInfoDialog first, then fills the fields and opens
 * dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528276_TrackInfoShowRunnable
  implements Runnable
{
  final Audio528276 activity;
  final AudioItem item;

  Audio528276_TrackInfoShowRunnable(Audio528276 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  /**
   * Shows the same dialog as a successful lookup, but with only the item's title and description
   * filled in.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.endFetch();
    this.activity.dropInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.scrollInfoToTop();
    // Set before showDialog(2), as in the loaded listener, so the flag is already true once the
    // dialog opens.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
