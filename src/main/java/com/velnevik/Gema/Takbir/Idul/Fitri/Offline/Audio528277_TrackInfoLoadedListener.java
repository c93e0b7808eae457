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
        activity.downloadSource = item.title;
        if (trackInfo != null) {
            activity.downloadTitle = trackInfo.artist;
            activity.downloadArtist = trackInfo.album;
            activity.downloadAlbum = trackInfo.year;
        }
        else {
            activity.downloadTitle = "";
            activity.downloadArtist = "";
            activity.downloadAlbum = "";
        }
        activity.downloadDescription = "";
        activity.downloadName = item.description;
        activity.scrollInfoToTop();
        activity.downloadPending = true;
        activity.dropInfoDialog();
        activity.showDialog(2);
    }
}
