/*
 * Listener bound to one Audio528280 item. onTrackInfo calls endFetch and writes the activity's
 * track info fields, taking title and description from the item and artist, album and year from
 * the lookup. It then calls scrollInfoToTop, sets showingTrackInfo, calls dropInfoDialog and opens
 * dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

// track info listener
final class Audio528280_TrackInfoLoadedListener
implements TrackInfoListener
{
    // constructor
    Audio528280_TrackInfoLoadedListener(Audio528280 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
        
    // callback when track returned
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is removed first; dialog 2 is shown last, after every field has been set.
        this.activity.removeDialog(3);
        this.activity.endFetch();
        this.activity.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are blanked so the previous track's values do not
        // remain.
        if (info != null)
        {
            // Values are taken as given: when info comes from AssetInfoTask.read a missing tag is
            // null, so a non-null info can still leave artist, album or year null.
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here, whatever info contains.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollInfoToTop();
        // Set before dropInfoDialog and showDialog(2), so both already see the flag as true.
        this.activity.showingTrackInfo = true;
        this.activity.dropInfoDialog();
        this.activity.showDialog(2);
    }

    /////////////////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////////////////

    private final Audio528280 activity;
    private final AudioItem item;
    
} // Audio528280_TrackInfoLoadedListener
