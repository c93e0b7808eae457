/*
 * Ties PlaylistActivity to Audio528276_PlaylistManager. The constructor passes resource ids and
 * the manager's class and prefix, and playlist state and the loading check go through the
 * manager's static methods. Each factory returns one of this screen's callback classes, bound to
 * this activity and, except the error runnable, to one item.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Lists this screen's playlist and shows a track's info through its Audio528276_TrackDownloadListener,
 * _TrackInfoLoadedListener, _TrackInfoShowRunnable and _TrackInfoErrorRunnable classes.
 */
public class Audio528276 extends PlaylistActivity {
    public Audio528276() {
        // The final argument is the manager's prefix with "action." appended, whereas Audio528271
        // passes the bare prefix.
        super(R.string.Audio528276_activity_title, R.array.Audio528276_track_files, R.array.Audio528276_track_titles,
                R.array.Audio528276_track_descriptions, R.array.Audio528276_track_types, R.layout.audio_list_row_audio528276,
                Audio528276_PlaylistManager.class, Audio528276_PlaylistManager.getActionPrefix(),
                Audio528276_PlaylistManager.getActionPrefix() + "action.");
    }

    @Override
    Playlist managerPlaylist() {
        // Returns the manager's current playlist, the same value setManagerPlaylist stores through
        // setCurrentPlaylist.
        return Audio528276_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio528276_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Asks isLoadingOrExpanding, while Audio528271 and Audio528278 call isLoading.
        return Audio528276_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Downloader.DownloadListener createStatusListener(AudioItem item) {
        return new Audio528276_TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audio528276_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createUnreadableRunnable(AudioItem item) {
        return new Audio528276_TrackInfoShowRunnable(this, item);
    }

    @Override
    Runnable createNoTrackRunnable() {
        return new Audio528276_TrackInfoErrorRunnable(this);
    }
}
