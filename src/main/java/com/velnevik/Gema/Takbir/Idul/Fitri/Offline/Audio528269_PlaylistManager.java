package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Every
 * status change is also written to shared preferences so other components can poll it through
 * readStatus.
 */
public class Audio528269_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives service instances. Only a successful LOAD or EXPAND or
     * setCurrentPlaylist replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * CANCEL sets these on the main thread in onStartCommand while onHandleIntent reads them on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;

    public Audio528269_PlaylistManager() {
        super("Audio528269_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static android.content.Intent createLoadIntent(final android.content.Context context, final String s) {
        final android.content.Intent intent = new android.content.Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.LOAD", null, context, Audio528269_PlaylistManager.class);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null filename or playlist id is left out of the broadcast. The current status name is
     * always included.
     */
    private void broadcastError(final String s, final String s2) {
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String s) {
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the stored playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is sampled before open so the time spent opening does not count toward
                // the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                // A cancelled open returns null without a new status, so the status stays
                // LOADING. A failed one is ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // age of the stored playlist; a negative age means the clock went backwards
                final long n2 = currentTimeMillis - this.loader.timestamp;
                // With max age 86400000 and savedAt 25 h ago, age is 90000000 ms, above the limit,
                // so the playlist is STALE.
                if (n > 0L && (n2 < 0L || n2 > n)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                final Playlist loaded = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before anything is
     * written.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist == null || s == null || "".equals(s)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // keeps the IOException handler below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            this.loader.save(this, s);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(s);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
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
     * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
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
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, an active store is not marked cancelled, so a write is not
        // flagged cancelled by destruction.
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
        if (intent == null) {
            return;
        }

        String s = intent.getAction();
        // LOAD requires a non-empty filename and answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
        // or ERROR.
        if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.LOAD".equals(s)) {
            this.setStatus(PlaylistStatus.LOADING);
            String stringExtra = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
            // If the extra is absent the limit is 24 h. createLoadIntent always sends 0, which
            // disables the limit.
            long longExtra = intent.getLongExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }

            Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
            // Cancellation is checked first, so a playlist that did load is still reported as
            // CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            } else if (loadPlaylist != null) {
                if (loadPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers calling getCurrentPlaylist get this
                    // playlist.
                    Audio528269_PlaylistManager.currentPlaylist = loadPlaylist;
                    intent2.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
                return;
            } else {
                Intent intent3 = new Intent();
                intent3.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                intent3.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            return;
        }
        // EXPAND builds a new playlist from currentPlaylist plus track data held in four
        // string-array resources.
        if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.EXPAND".equals(s)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio528269_PlaylistManager.currentPlaylist;
            String playlistId = null;
            Playlist loadPlaylist2 = null;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            } else {
                playlistId = playlist.id;
                // A missing resource id extra defaults to 0, which getStringArray cannot resolve
                // and answers with Resources.NotFoundException.
                int intExtra = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test. Saving is then attempted, and
                // savePlaylist reports ERROR_SAVING.
                boolean defaultSave = !"".equals(stringExtra2) && intent.getBooleanExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.source = playlist.source;
                                loadPlaylist2 = playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                }

                // A cancel that arrived while tracks were being built overrides any built
                // playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else {
                    if (loadPlaylist2 != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadPlaylist2);
                        if (loadPlaylist2 != null) {
                            Intent intent5 = new Intent();
                            intent5.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent5.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast and before saving, so both see the
                            // expanded playlist.
                            Audio528269_PlaylistManager.currentPlaylist = loadPlaylist2;
                            intent5.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist2.id);
                            this.broadcastManager.sendBroadcast(intent5);
                        }
                        if (defaultSave) {
                            this.savePlaylist(loadPlaylist2, stringExtra2);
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
        // CANCEL is handled in onStartCommand. When it reaches this queue there is nothing left to
        // do.
        if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.SAVE".equals(s)) {
            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.CANCEL".equals(s)) {
                return;
            }
            return;
        }
        // SAVE writes whatever currentPlaylist holds at the moment it is dequeued.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlist2 = Audio528269_PlaylistManager.currentPlaylist;
        String stringExtra3 = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
        this.savePlaylist(playlist2, stringExtra3);
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can stop a
        // request the worker is already running.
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
        // The CANCEL intent is still queued here and later ignored by onHandleIntent.
        return super.onStartCommand(intent, n, n2);
    }
}
