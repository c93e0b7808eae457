/*
 * Listener for one Audio528277 item: it removes dialog 3 and calls endFetch, writes title and
 * description from the item and artist, album and year from the lookup, then opens dialog 2.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio528277 activity;
    final AudioItem item;

    Audio528277_TrackInfoLoadedListener(Audio528277 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.endFetch();
        activity.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year become empty strings; a non-null one is
        // copied field by field, nulls included.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.scrollInfoToTop();
        activity.showingTrackInfo = true;
        activity.dropInfoDialog();
        activity.showDialog(2);
    }
}
