package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Download listener bound to one item; it forwards track info for that item to the outer activity.
 */
final class Audio528276_TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio528276 this$0;
  final AudioItem val$item;

  Audio528276_TrackDownloadListener(Audio528276 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audio528276.access$3300(this.this$0, this.val$item, result);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
    // Only codes -3 and -1 record the failing url; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastUrl = url;
  }
}
