/*
 * Built by Audio528276.createInfoListener for one item. It writes the activity's six trackInfo
 * fields and calls endFetch, scrollInfoToTop and dropInfoDialog before finally opening dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528276_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio528276 activity;
  final AudioItem item;

  Audio528276_TrackInfoLoadedListener(Audio528276 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  /**
   * Title and description always come from the item. Artist, album and year come from trackInfo,
   * or are blank when it is null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.endFetch();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Values are copied as given; when trackInfo comes from AssetInfoTask.read, a missing tag
      // arrives as null rather than as an empty string.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Emptied on both branches, so no earlier value carries over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.scrollInfoToTop();
    // Set before showDialog so the flag is already true when dialog 2 appears.
    this.activity.showingTrackInfo = true;
    this.activity.dropInfoDialog();
    this.activity.showDialog(2);
  }
}
