/*
 * Download callback for one Audio528277 item: results go to showTrackInfo with that item, and an
 * error with code -3 or -1 stores its url in lastBadHtml.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackDownloadListener implements Downloader.DownloadListener {
    final Audio528277 activity;
    final AudioItem item;

    Audio528277_TrackDownloadListener(Audio528277 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult data) {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        if (code == -3
                || code == -1)
            activity.lastBadHtml = url;
    }
}
