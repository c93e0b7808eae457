/*
 * Per-item download callback: onResult hands the result together with the bound item to
 * Audio528271.showTrackInfo, and onDownloadError may record the url in lastBadHtml.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Listener bound to one item's download. It records the url of a failed status fetch and hands
 * the result back to the owner.
 */
final class Audio528271_TrackDownloadListener implements Downloader.DownloadListener
{
    /**
     * Both fields are set once in the constructor, so one listener always serves the same activity
     * and item.
     */
    final Audio528271 audio;
    final AudioItem item;
    
    Audio528271_TrackDownloadListener(final Audio528271 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadError(final String url, final int code) {
        // Only status codes -3 and -1 replace the stored url. All other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }
}
