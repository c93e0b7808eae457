package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528276_TrackInfoShowRunnable
  implements Runnable
{
  final Audio528276 this$0;
  final AudioItem val$item;

  Audio528276_TrackInfoShowRunnable(Audio528276 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Shows the same dialog as a successful lookup, but with only the item's title and description
   * filled in.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio528276.access$5300(this.this$0);
    Audio528276.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio528276.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
