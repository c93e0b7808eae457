/*
 * Closes dialog 3 and ends the activity's fetch, clears the old info dialog, then fills the
 * activity's track-info fields from one AudioItem and shows dialog 2. Only the title and
 * description come from the item; the other fields are left blank. The runnable keeps the activity
 * and item it was built with, so each posting shows that one item.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

// operation to show track info without extra details
final class Audio528280_TrackInfoShowRunnable
implements Runnable
{
    // constructor
    Audio528280_TrackInfoShowRunnable(Audio528280 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.endFetch();
        // Unlike the track info listener, dropInfoDialog runs here before the fields below are
        // filled in.
        this.activity.dropInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Blanked so details from a previously shown track do not remain.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollInfoToTop();
        // The flag is set after every field and the scroll position are ready, just before dialog
        // 2 is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    /////////////////////////////////////////////////////////////////////////
    // private
    /////////////////////////////////////////////////////////////////////////

    private final Audio528280 activity;
    private final AudioItem item;
    
} // Audio528280_TrackInfoShowRunnable
