/*
 * Ties PlaylistActivity to Audio528278_PlaylistManager. The constructor passes resource ids and
 * the manager's class and prefix, the playlist overrides use the manager's current playlist, and
 * the loading check uses isLoading. Each factory returns one of this screen's callback classes
 * bound to this activity and, except the error runnable, to one item.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Lists this screen's playlist and shows a track's info through its Audio528278_TrackDownloadListener,
 * _TrackInfoLoadedListener, _TrackInfoShowRunnable and _TrackInfoErrorRunnable classes.
 */
public class Audio528278 extends PlaylistActivity {
    public Audio528278() {
        // The final argument is the manager's prefix plus "action.", whereas Audio528271 passes
        // the bare prefix.
        super(R.string.Audio528278_activity_title, R.array.Audio528278_track_files, R.array.Audio528278_track_titles,
                R.array.Audio528278_track_descriptions, R.array.Audio528278_track_types, R.layout.audio_list_row_audio528278,
                Audio528278_PlaylistManager.class, Audio528278_PlaylistManager.getActionPrefix(),
                Audio528278_PlaylistManager.getActionPrefix() + "action.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio528278_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio528278_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Calls isLoading like Audio528271, not the isLoadingOrExpanding used by Audio528276 and
        // Audio528277.
        return Audio528278_PlaylistManager.isLoading(this);
    }

    @Override
    Downloader.DownloadListener createStatusListener(AudioItem item) {
        return new Audio528278_TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audio528278_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createUnreadableRunnable(AudioItem item) {
        return new Audio528278_TrackInfoShowRunnable(this, item);
    }

    @Override
    Runnable createNoTrackRunnable() {
        return new Audio528278_TrackInfoErrorRunnable(this);
    }
}
