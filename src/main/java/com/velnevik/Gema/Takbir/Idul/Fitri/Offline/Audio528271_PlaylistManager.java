/*
 * Runs playlist work on the background thread of an Android IntentService: LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a new playlist from the last one plus tracks
 * taken from string-array resources, and SAVE writes the last playlist to a file. Each step calls
 * setStatus, which keeps the status both in a field and in shared preferences, so static helpers
 * such as readStatus and isLoading can query progress from other components. Results go out as
 * local broadcasts whose actions start with getActionPrefix(). The playlist itself is not put in
 * those intents but held in the static lastPlaylist. EXPAND and SAVE both work on that static
 * playlist, so a LOAD or a setLastPlaylist call must come first.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528271_PlaylistManager extends IntentService {
    
    
    /**
     * Every action, every broadcast action and the preferences file name are built from this
     * prefix; its trailing dot is dropped for the preferences name.
     */
    public static String getActionPrefix() {
        return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528271" + ".PlaylistManager.";
    }
    
    
    /**
     * Sends result intents only within this app's process. It is set in onCreate, so every
     * broadcast relies on onCreate having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onHandleIntent sets them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     * broadcastLoaded and broadcastExpanded store into it before they broadcast.
     */
    private static Playlist lastPlaylist;
    /**
     * Set by a CANCEL intent and checked between steps in the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    
    
    public Audio528271_PlaylistManager() {
        super("Audio528271_PlaylistManager");
    }
    
    
    /**
     * The zero max age works because loadPlaylist only runs its staleness test when maxAgeMillis
     * is greater than 0.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "LOAD", null, context, Audio528271_PlaylistManager.class);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", playlistFilename);
        // skip cache expiration check when loading explicit playlist
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * Reads from the same preferences file that writeStatus uses, named by the prefix without its
     * final dot, so the name ends in .Audio528271.PlaylistManager. Returns UNKNOWN when nothing is
     * stored. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expansion runs.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // but don't cancel if we're in the middle of saving!
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even while a save that follows an
        // expansion is running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because onHandleIntent would only see it
        // after the running job ends. The intent is still passed to super and queued, but
        // onHandleIntent matches no branch for it and does nothing.
        if (intent != null && (getActionPrefix() + "CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which then runs onDestroy and its
            // cancellation of loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "LOAD").equals(action)) {
                String playlistFilename = null;
                Playlist playlist = null;
                // playlists older than this are treated as stale
                long maxAgeMillis = intent.getLongExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L); // 1 day
                // LOADING is stored first, so isLoading reports true from here until one of the
                // outcomes below replaces it.
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
                // A missing or empty filename ends the load at once with ERROR_LOADING. When the
                // name is null, the error broadcast carries no FILENAME extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // loads the local copy of the playlist unless it is older than maxAgeMillis
                playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Cancellation is checked after the load even when it succeeded, so a playlist
                // read while a CANCEL arrived is reported as CANCELLED_LOADING instead of loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // The STATUS extra tells receivers why the load gave no playlist: STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent response = new Intent();
                    response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", status.name());
                    response.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(response);
                }
                else {
                    // broadcastLoaded stores the playlist in lastPlaylist before the
                    // PLAYLIST_LOADED broadcast, which carries only the filename and the playlist
                    // id.
                    broadcastLoaded(playlistFilename, playlist);
                }
            }
            else if ((getActionPrefix() + "EXPAND").equals(action)) {
                String playlistId = null;
                Playlist playlist = null;
                Playlist oldPlaylist = null;
                // EXPAND starts from lastPlaylist. Without one, control falls to the else branch,
                // which reports ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id extra defaults to 0, which is never a valid Android
                    // resource id. The caller must set all four, or getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
                    // Saving is only requested when the filename is not empty. A null filename
                    // still reads the flag, since !"".equals(null) is true, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedFilename)
                            ? intent.getBooleanExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.copyright = oldPlaylist.copyright;
                                expander.author = oldPlaylist.author;
                                expander.version = oldPlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived while tracks were being added shows up here through
                    // the expander's own state, not through the cancelled flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // EXPANDED is stored before the broadcast, so receivers that call readStatus
                    // see it. AudioService is given the new playlist, which broadcastExpanded
                    // stores and announces.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(oldPlaylist, playlist);
                    // The save runs after the expanded broadcast, so receivers learn of the new
                    // playlist before it is written. savePlaylist then sets SAVING, and later
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, expandedFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "SAVE").equals(action)) {
                Playlist playlist = null;
                String playlistFilename = null;
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever lastPlaylist holds at this moment, the result of the latest
                // LOAD, EXPAND or setLastPlaylist. With none set, savePlaylist reports
                // ERROR_SAVING.
                playlist = lastPlaylist;
                playlistFilename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            }
        }
    }
    
    
    
    /* loading and saving */
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing or unreadable file, and also when the loader is
        // cancelled or failed. A cancel leaves the status LOADING; a failure is ERROR_LOADING.
        Playlist playlist = null;
        // The new loader replaces the field, so onStartCommand and onDestroy can cancel this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the time spent reading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale, and so
                    // does any age above the limit. With the default limit of 86400000 ms, a file
                    // saved 90000000 ms ago is STALE. A maxAgeMillis of 0 or less skips this test.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // local copy of playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation and decides whether to broadcast it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass. Keeping NOT_FOUND separate lets the not-loaded broadcast tell a
                // missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlistToSave, String newFilename) {
        // A null playlist, a null name or an empty name fail before any loader is made, so a
        // loader from an earlier step stays in the field.
        if (playlistToSave == null || newFilename == null || "".equals(newFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write. Holding it in the field lets onDestroy see
        // isWriting, though onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, newFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(newFilename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        }
    }

    
    
    
    
    /* status broadcasts */
    
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before sendBroadcast, so a receiver that calls getLastPlaylist
            // gets this playlist.
            lastPlaylist = playlist;
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the new id is sent. Receivers find the replacement playlist through
            // getLastPlaylist, and the old playlist is no longer held there.
            lastPlaylist = newPlaylist;
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra is the current status name, so callers set the error status before calling
     * this. The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    
    
    
    /* persisting status across process death */
    
    private void setStatus(PlaylistStatus newStatus) {
        // Keeps the field and the stored preference equal: broadcasts in this service read the
        // field, while other components read the preference.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. setStatus is only called from onHandleIntent's worker thread, so this
                // blocking write does not hold up the main thread.
                editor.commit();
            }
        }
    }

}
