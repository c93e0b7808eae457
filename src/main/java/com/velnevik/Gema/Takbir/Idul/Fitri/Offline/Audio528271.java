package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Lists this screen's playlist and shows a track's info through its Audio528271_TrackDownloadListener,
 * _TrackInfoLoadedListener, _TrackInfoShowRunnable and _TrackInfoErrorRunnable classes.
 */
public class Audio528271 extends PlaylistActivity {
    /** Track info shown in dialog 2, in this order: title, artist, album, year, stream status, description; and whether it is shown. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean infoDialogShown;

    /** Stream url of the last failed status fetch. */
    volatile String lastBadHtml;

    public Audio528271() {
        super(R.string.Audio528271_activity_title, R.array.Audio528271_track_files, R.array.Audio528271_track_titles,
                R.array.Audio528271_track_descriptions, R.array.Audio528271_track_types, R.layout.audio_list_row_audio528271,
                Audio528271_PlaylistManager.class, Audio528271_PlaylistManager.getActionPrefix(),
                Audio528271_PlaylistManager.getActionPrefix() + "");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio528271_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio528271_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio528271_PlaylistManager.isLoading(this);
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description, boolean showing) {
        infoTitle = title;
        infoArtist = artist;
        infoAlbum = album;
        infoYear = year;
        infoShoutcast = shoutcast;
        infoDescription = description;
        infoDialogShown = showing;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
    }

    @Override
    String getLastBadUrl() {
        return lastBadHtml;
    }

    @Override
    Downloader.DownloadListener createStatusListener(AudioItem item) {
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
