/*
 * Ties PlaylistActivity to Audio528271_PlaylistManager. The constructor passes resource ids plus
 * the manager's class and action prefix, and the playlist and loading overrides delegate to the
 * manager's static methods. The four factory methods return this screen's callback classes, each
 * bound to this activity and, except the error runnable, to one item.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Lists this screen's playlist and shows a track's info through its Audio528271_TrackDownloadListener,
 * _TrackInfoLoadedListener, _TrackInfoShowRunnable and _TrackInfoErrorRunnable classes.
 */
public class Audio528271 extends PlaylistActivity {
    public Audio528271() {
        // The last argument is the prefix plus an empty suffix, so it equals the argument before
        // it; the other screens append "action." instead.
        super(R.string.Audio528271_activity_title, R.array.Audio528271_track_files, R.array.Audio528271_track_titles,
                R.array.Audio528271_track_descriptions, R.array.Audio528271_track_types, R.layout.audio_list_row_audio528271,
                Audio528271_PlaylistManager.class, Audio528271_PlaylistManager.getActionPrefix(),
                Audio528271_PlaylistManager.getActionPrefix() + "");
    }

    @Override
    Playlist managerPlaylist() {
        // Reads getLastPlaylist, the value setManagerPlaylist writes with setLastPlaylist; the
        // other screens use getCurrentPlaylist.
        return Audio528271_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio528271_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Calls the manager's isLoading, whereas Audio528276 and Audio528277 call
        // isLoadingOrExpanding.
        return Audio528271_PlaylistManager.isLoading(this);
    }

    @Override
    Downloader.DownloadListener createStatusListener(AudioItem item) {
        // A fresh listener is built for each call, so a result is always shown against the item it
        // was requested for.
        return new Audio528271_TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item) {
        return new Audio528271_TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createUnreadableRunnable(AudioItem item) {
        return new Audio528271_TrackInfoShowRunnable(this, item);
    }

    @Override
    Runnable createNoTrackRunnable() {
        return new Audio528271_TrackInfoErrorRunnable(this);
    }
}
