/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks read from string-array resources, and saving a playlist to a file.
 * The intent's action picks the branch in onHandleIntent, and each outcome goes out as a
 * LocalBroadcastManager broadcast carrying the status name, filename or playlist id. A loaded or
 * expanded playlist is kept in a static field that the static accessors share, and AudioService is
 * told of each fresh load and each expansion. Every status change is written to SharedPreferences,
 * so the static helpers can read progress from any context. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528276_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.broadcast.ERROR";

    static final String PREFS_NAME = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance. The load and expand branches
     * replace it on success, the expand branch reads it as its base, and the save branch writes it
     * out.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are shared between threads: the worker thread in onHandleIntent writes
     * them, and the main thread reads or changes them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel intent, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load request with max age 0, which makes loadPlaylist skip the staleness check.
     * Without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio528276_PlaylistManager.class);
        intent.putExtra(Audio528276_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio528276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528276.PlaylistManager.";
    }

    /**
     * Reads the status last persisted by setStatus. A missing preferences object or key yields
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio528276_PlaylistManager() {
        super("Audio528276_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops. A store that is mid-read or mid-write is
     * marked cancelled unless status is SAVING, so a save in progress is left to finish. A running
     * or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. Zero or a negative value disables the age check
                // in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load, so a cancel that arrived during the load is reported as
                // CANCELLED_LOADING even if a playlist came back, and currentPlaylist stays
                // unchanged.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = pl;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status then
                    // says why, for example NOT_FOUND, STALE or ERROR_LOADING, and it is sent in
                    // EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever the last load or expand left in the static field.
                // With nothing there, it fails at once with ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept here so the later error broadcasts can name the base playlist.
                String basePlaylistId = basePlaylist.id;

                // Each extra is a string-array resource id. A missing extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the caller sets the flag and the filename is not
                // empty. A null filename still passes this test, and savePlaylist then rejects it
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist pl = null;
                // A cancel that came before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        // The expander starts from the base playlist's id and title, then copies
                        // its artist, track, album and cover, so the built playlist keeps the base
                        // metadata. The four arrays go to addTracks together before build.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = rsrc.getStringArray(filesResId);
                            String[] titles = rsrc.getStringArray(titlesResId);
                            String[] descs = rsrc.getStringArray(descsResId);
                            String[] types = rsrc.getStringArray(typesResId);
                            playlistExpander.artist = basePlaylist.artist;
                            playlistExpander.track = basePlaylist.track;
                            playlistExpander.album = basePlaylist.album;
                            playlistExpander.cover = basePlaylist.cover;
                            pl = playlistExpander.addTracks(files,
                                    titles, descs, types).build();
                        }
                    }
                }

                // Checked after build, so a cancel issued while tracks were being added wins over
                // a built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (pl != null) {
                    // Order: status, then AudioService is notified with the expanded playlist, then
                    // currentPlaylist is replaced and broadcast, then the optional save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = pl;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs inline on this worker thread. Status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING, before the next queued intent is
                    // handled.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker may still be busy with an earlier intent. The cancel intent is still passed to super
     * and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new loader is created for each load and kept in playlistStore, so onStartCommand and
     * onDestroy can cancel it. A playlist is returned only when the load neither fails nor is
     * cancelled and passes the age check; otherwise the persisted status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // began.
                final long loadCheckAt = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null with no status change here; onHandleIntent then
                // sets CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms before loadCheckAt, age exceeds the limit, the result is STALE
                    // and no playlist is returned. A timestamp later than loadCheckAt gives a
                    // negative age, which also counts as stale.
                    long age = loadCheckAt - playlistStore.timestamp;
                    if (maxAgeMilliSecs > 0 && (Long.signum(age) < 0
                            || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only of playlists that pass the age check.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, final String filename) {
        // A null playlist or an empty filename fails before any loader is made.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist and stored in playlistStore. onDestroy leaves it
        // untouched while status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(pl);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and the preference are updated together, so the instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, this.status);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves to
                // its next step.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always the current status name. The filename and id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
