/*
 * Shows dialog 2 for one Audio528277 item with no lookup result, leaving artist, album, year and
 * shoutcast empty.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackInfoShowRunnable implements Runnable {
    final Audio528277 activity;
    final AudioItem item;

    Audio528277_TrackInfoShowRunnable(Audio528277 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endFetch();
        // dropInfoDialog runs here before the fields are written, whereas the loaded listener
        // calls it just before showDialog(2).
        activity.dropInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.scrollInfoToTop();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
