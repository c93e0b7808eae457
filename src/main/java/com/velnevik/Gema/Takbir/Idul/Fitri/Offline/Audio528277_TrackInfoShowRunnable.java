package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackInfoShowRunnable implements Runnable {
    final Audio528277 outer;
    final AudioItem item;

    Audio528277_TrackInfoShowRunnable(Audio528277 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio528277.access$5300(outer);
        Audio528277.access$5500(outer);
        outer.downloadSource = item.title;
        outer.downloadTitle = "";
        outer.downloadArtist = "";
        outer.downloadAlbum = "";
        outer.downloadDescription = "";
        outer.downloadName = item.description;
        Audio528277.access$5100(outer);
        outer.downloadPending = true;
        outer.showDialog(2);
    }
}
