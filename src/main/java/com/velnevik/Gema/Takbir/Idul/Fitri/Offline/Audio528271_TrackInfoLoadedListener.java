/*
 * Built per item by Audio528271.createInfoListener. onTrackInfo writes the activity's trackInfo
 * fields, taking title and description from the item and artist, album and year from the lookup,
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Fills the info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio528271_TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio528271 audio;
    final AudioItem item;
    
    Audio528271_TrackInfoLoadedListener(final Audio528271 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.endFetch();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // These copy TrackInfo's values unchanged; when trackInfo comes from
            // AssetInfoTask.read, a missing tag arrives here as null, unlike the empty strings
            // used when trackInfo itself is null.
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.scrollInfoToTop();
        this.audio.showingTrackInfo = true;
        this.audio.dropInfoDialog();
        // The fields are filled before this call so dialog 2 shows this item.
        this.audio.showDialog(2);
    }
}
