package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio528277 outer;
    final AudioItem item;

    Audio528277_TrackInfoLoadedListener(Audio528277 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio528277.access$5300(outer);
        outer.downloadSource = item.title;
        if (trackInfo != null) {
            outer.downloadTitle = trackInfo.artist;
            outer.downloadArtist = trackInfo.album;
            outer.downloadAlbum = trackInfo.year;
        }
        else {
            outer.downloadTitle = "";
            outer.downloadArtist = "";
            outer.downloadAlbum = "";
        }
        outer.downloadDescription = "";
        outer.downloadName = item.description;
        Audio528277.access$5100(outer);
        outer.downloadPending = true;
        Audio528277.access$5500(outer);
        outer.showDialog(2);
    }
}
