/*
 * Download callback bound to one Audio528280 item: onResult forwards the result with that item to
 * showTrackInfo, and onDownloadError stores the url in lastBadHtml only for codes -3 and -1.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

// download listener for track info
final class Audio528280_TrackDownloadListener
implements Downloader.DownloadListener
{
    // constructor
    Audio528280_TrackDownloadListener(Audio528280 activity, AudioItem item)
    {
        // Both references are final and set only here, so the listener serves one activity and one
        // item for its whole life.
        this.activity = activity;
        this.item = item;
    }

    // callback when track returned
    @Override
    public final void onResult(final DownloadResult result)
    {
        // Passes the result to the activity along with the item this listener was created for.
        this.activity.showTrackInfo(this.item, result);
    }

    // error callback
    @Override
    public final void onDownloadError(final String url, final int resultCode)
    {
        // Only result codes -3 and -1 keep the url in lastBadHtml. Any other error code
        // leaves it unchanged.
        if ((resultCode == -3) ||
            (resultCode == -1))
        {
            this.activity.lastBadHtml = url;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////////////////

    private final Audio528280 activity;
    /**
     * The item that every result passing through this listener is shown against.
     */
    private final AudioItem item;
    
} // Audio528280_TrackDownloadListener
