package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528276_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio528276 this$0;
  final AudioItem val$item;

  Audio528276_TrackInfoLoadedListener(Audio528276 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Title and description always come from the item. Artist, album and year come from trackInfo,
   * or are blank when it is null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio528276.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio528276.access$5100(this.this$0);
    // Set before showDialog so the flag is already true when dialog 2 appears.
    this.this$0.showingTrackInfo = true;
    Audio528276.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
