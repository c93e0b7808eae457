/*
 * Ties PlaylistActivity to Audio528277_PlaylistManager. The constructor passes resource ids and
 * the manager's class and prefix, and the overrides read and write the manager's current playlist
 * and loading state. Each factory returns one of this screen's callback classes, bound to this
 * activity and, except the error runnable, to one item.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Lists this screen's playlist and shows a track's info through its Audio528277_TrackDownloadListener,
 * _TrackInfoLoadedListener, _TrackInfoShowRunnable and _TrackInfoErrorRunnable classes.
 */
public class Audio528277 extends PlaylistActivity {
    public Audio528277() {
        // The final argument appends "action." to the manager's prefix, while Audio528271 passes
        // the prefix alone.
        super(R.string.Audio528277_activity_title, R.array.Audio528277_track_files, R.array.Audio528277_track_titles,
                R.array.Audio528277_track_descriptions, R.array.Audio528277_track_types, R.layout.audio_list_row_audio528277,
                Audio528277_PlaylistManager.class, Audio528277_PlaylistManager.getActionPrefix(),
                Audio528277_PlaylistManager.getActionPrefix() + "action.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio528277_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio528277_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Uses isLoadingOrExpanding, as Audio528276 does; Audio528271 and Audio528278 call
        // isLoading.
        return Audio528277_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Downloader.DownloadListener createStatusListener(AudioItem item) {
        return new Audio528277_TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audio528277_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createUnreadableRunnable(AudioItem item) {
        return new Audio528277_TrackInfoShowRunnable(this, item);
    }

    @Override
    Runnable createNoTrackRunnable() {
        return new Audio528277_TrackInfoErrorRunnable(this);
    }
}
