/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeps one shared
 * current Playlist in a static field, and reports each outcome as a local broadcast. Each action
 * moves through PlaylistStatus values that setStatus keeps in a field and writes to shared
 * preferences, so other components can poll them through readStatus and the is… helpers. LOAD
 * reads a file through a PlaylistLoader and may reject it by age. EXPAND rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander and may then save it. SAVE
 * writes the current playlist. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running loader and expander before the queued intent reaches onHandleIntent.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528269_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. A successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Nothing resets it, so once set it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader is active, for a read or for a write, so that onDestroy and
     * onStartCommand can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio528269_PlaylistManager() {
        super("Audio528269_PlaylistManager");
        // Stays UNKNOWN until the first action calls setStatus. readStatus returns the same value
        // when nothing is stored yet.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0. An intent without this extra gets the 86400000 ms (24 hour) default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.LOAD", null, context, Audio528269_PlaylistManager.class);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * One broadcast serves every kind of failure, and receivers tell them apart by the STATUS
     * extra. That extra reads the current status, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist, or null with the status explaining why. The clock is read before load,
     * so the age is measured from when the request started.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled open returns null without a new status, so the status stays
                // LOADING. A failed one is ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // age of the stored playlist; a negative age means the clock went backwards
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: maxAge 86400000 and a timestamp 90000000 ms in the past give age
                // 90000000 > maxAge, so the result is STALE and null. With maxAge 0, any age is
                // accepted.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // This call is only reached after the age check passes, so a stale file is never
                // turned into a Playlist.
                final Playlist loaded = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write starts, so onDestroy leaves the write running and
        // isSavingOrExpanding reports it.
        this.setStatus(PlaylistStatus.SAVING);
        // The new loader replaces any loader left over from a LOAD. onDestroy and CANCEL then act
        // on this write.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a component that calls readStatus after setStatus has
     * returned sees the new value. Mode 0 is MODE_PRIVATE.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    public static String getActionPrefix() {
        return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio528269_PlaylistManager.currentPlaylist;
    }

    /**
     * Static, so other components can query the status with their own context while the service
     * runs or after it stops. setStatus stores an enum name, which valueOf maps back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only one status is stored at a time, so at most one of the two matches.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio528269_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call runs, so every broadcast method can use it without a
        // null check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read in progress is marked cancelled, but a running write is left alone while the
        // status is SAVING. That way a save in progress is not abandoned when the service stops.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can deliver a null intent on a restart; it is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked. A missing filename therefore still
            // moves from LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist loaded = this.loadPlaylist(filename, maxAge);
            // This check runs after loadPlaylist and overrides a loaded result, so a playlist that
            // finished loading as CANCEL arrived is thrown away. An expander still held from an
            // earlier EXPAND also counts if it was cancelled.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            } else if (loaded != null) {
                if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist get the new playlist.
                    Audio528269_PlaylistManager.currentPlaylist = loaded;
                    loadedIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        }
        if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio528269_PlaylistManager.currentPlaylist;
            String playlistId = null;
            Playlist expanded = null;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            } else {
                playlistId = playlist.id;
                // Every resource id defaults to 0, which is not a valid resource id. Callers must
                // therefore supply all four.
                int filesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
                // This is false for an empty filename or a missing flag. A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean defaultSave = !"".equals(filename) && intent.getBooleanExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the id and name of the current playlist and
                            // copies its other metadata. Tracks built from the resource arrays
                            // then make up the new playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.source = playlist.source;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives while build runs wins over a playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else {
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first. Then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio528269_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR_SAVING error.
                        if (defaultSave) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }

            }
            return;
        }
        // CANCEL was already handled in onStartCommand, so it has nothing left to do here. An
        // unknown action is also ignored.
        if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.SAVE".equals(action)) {
            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
            return;
        }
        // A null currentPlaylist goes on to ERROR_SAVING inside savePlaylist.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audio528269_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
        this.savePlaylist(playlist, filename);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // cancelling takes effect at once instead of waiting in the queue. The intent is still
        // passed to super and queued, where onHandleIntent ignores it. Because cancelled is never
        // cleared, a LOAD queued after this in the same instance ends as CANCELLED_LOADING.
        if (intent != null && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
