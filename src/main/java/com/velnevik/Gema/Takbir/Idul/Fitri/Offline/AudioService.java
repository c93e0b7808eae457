/*
 * Commands come in as started intents: PLAY, PAUSE, STOP, NEXT and PREVIOUS. Each PLAY releases
 * the old MediaPlayer and builds a new one for the chosen index, prepares it asynchronously, and
 * starts it in onPrepared; completion moves the playlist on or stops. A PLAY for a list the
 * service does not hold is parked in the autoStart fields while the list's PendingIntent asks its
 * manager to load it. The manager's static callbacks then reach the running instance through
 * instance and the main-thread handler. Every state, title, track and error change goes out as a
 * local broadcast.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the playlist it is given, through one MediaPlayer. It keeps the very
 * Playlist instance it is handed, so the activities can shuffle it and set its modes directly.
 * Commands arrive as started intents; state goes out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.";
    private static final String BROADCAST = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.";
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.";

    /** The running service, for the playlist managers' static callbacks. */
    private static volatile AudioService instance;

    /** Track index a PLAY without TRACK_INDEX starts at. */
    public int startIndex;

    /**
     * Bound to the main looper so that startPending, and the play it may start, run on the main
     * thread like the commands do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer, so when it is true the player is
     * never null. It guards getDuration, getPosition and seekTo.
     */
    private boolean prepared;
    private boolean streaming;
    private String title;

    /** A PLAY for a playlist the service does not hold waits here until that list is loaded. */
    private boolean autoStart;
    private String autoStartPlaylistId;
    private int autoStartIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no command, and the service only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The list is loaded only when both an id and a load intent are given and the held
            // list differs. Otherwise the index is played in whatever list is held, even one with
            // a different id.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: have its manager load it, and play once it arrives.
                autoStart = true;
                autoStartPlaylistId = playlistId;
                autoStartIndex = index;
                String text = intent.getStringExtra(EXTRA + "TITLE");
                if (text != null) {
                    // The given title is shown while the list loads, before any track exists.
                    setTitle(text);
                }
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending play, so nothing starts.
                    autoStart = false;
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            // When the playlist cannot advance, or there is none, NEXT stops playback. PREVIOUS
            // below does nothing in that case.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
            else {
                stop();
            }
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers on their worker threads after a fresh load. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once so that a concurrent onDestroy cannot turn it null between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startPending(loaded);
                }
            });
        }
    }

    /** Called by the playlist managers with the list they expanded; it starts a pending PLAY too. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void startPending(Playlist loaded) {
        // Only one PLAY can be pending. A list with another id, or an empty one, leaves it pending
        // for a later load.
        if (autoStart && loaded.id != null && loaded.id.equals(autoStartPlaylistId) && loaded.size() > 0) {
            autoStart = false;
            setPlaylist(loaded);
            play(autoStartIndex);
        }
    }

    /**
     * Passing false cancels a parked PLAY before its list arrives.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    /** The now-playing text, or the no_track text when there is none. */
    public String getTitle() {
        return (title == null || title.length() == 0) ? getString(R.string.no_track) : title;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, or -1 without a prepared track. */
    public int getDuration() {
        // -1 also covers the time between play and onPrepared, while state is Preparing.
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, or -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to 0; for example, index 7 in a five-track list plays
        // track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before the new item is recorded, so position and duration
        // read -1 from here until the new track is prepared.
        releasePlayer();
        currentItem = item;
        // Live streams count as streaming as well as remote files.
        streaming = !item.isAsset();
        setTitle(item.title);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "takbir" and url "a.mp3" open the asset "takbir/a.mp3"; with no
                // folder, the url is used as the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // onPrepared, onCompletion and onError arrive later through the listeners set above.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail(item.title);
        }
    }

    private void pause() {
        // PAUSE toggles between Playing and Paused and is ignored while Preparing or Stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Playback starts as soon as preparation ends; there is no separate start command.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat mode; when it cannot advance, playback
        // stops at the end.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem.title : "");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move to the next track.
        return true;
    }

    private void fail(String trackTitle) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, trackTitle));
        broadcastManager.sendBroadcast(intent);
    }

    private void setTitle(String text) {
        title = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the shared Playlist so the activities holding that
            // instance can read it without a broadcast.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }
}
