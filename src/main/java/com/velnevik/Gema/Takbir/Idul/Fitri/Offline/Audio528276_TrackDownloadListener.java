/*
 * Download callback bound to one Audio528276 item: onResult passes the result with that item to
 * showTrackInfo, and onDownloadError may record the url in lastBadHtml.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Download listener bound to one item; it forwards track info for that item to the outer activity.
 */
final class Audio528276_TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio528276 activity;
  final AudioItem item;

  Audio528276_TrackDownloadListener(Audio528276 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // The bound item, not anything in the result, decides which track's info is shown.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
    // Only codes -3 and -1 record the failing url; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = url;
  }
}
