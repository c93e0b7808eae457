package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

final class Audio528277_TrackDownloadListener implements Downloader.DownloadListener {
    final Audio528277 outer;
    final AudioItem item;

    Audio528277_TrackDownloadListener(Audio528277 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult data) {
        Audio528277.access$3300(outer, item, data);
    }

    @Override
    public final void onDownloadError(String path, int details) {
        if (details == -3
                || details == -1)
            outer.lastErrorPath = path;
    }
}
