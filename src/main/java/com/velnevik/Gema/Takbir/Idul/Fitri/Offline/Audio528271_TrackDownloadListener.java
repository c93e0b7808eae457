package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Listener bound to one item's download. It records selected status messages and hands the result
 * back to the owner.
 */
final class Audio528271_TrackDownloadListener implements Downloader.DownloadListener
{
    final Audio528271 audio;
    final AudioItem item;
    
    Audio528271_TrackDownloadListener(final Audio528271 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadError(final String s, final int n) {
        // Only status codes -3 and -1 replace the stored message. All other codes are ignored.
        if (n == -3 || n == -1) {
            audio.downloadMessage = s;
        }
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audio528271.access$3300(this.audio, this.item, downloadResult);
    }
}
