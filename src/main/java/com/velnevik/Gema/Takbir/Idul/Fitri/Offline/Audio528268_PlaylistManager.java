/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding. The playlist from the latest load or
 * expansion is kept in a static field, and the expand and save actions work from it, so a load or
 * setLastPlaylist must come first. A cancel intent is handled in onStartCommand on the main
 * thread, so it can interrupt the loader or expander the worker is running.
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

public class Audio528268_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; set when a loaded or expanded playlist is
	 * broadcast, and read by the expand and save actions.
	 */
	private static Playlist lastPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio528268_PlaylistManager() {
		super("Audio528268_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio528268_PlaylistManager.class);
	    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", playlistFilename);
	    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled; the
	 * status field then tells which. The clock is read before the load and compared with the
	 * loader's timestamp.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist playlist = null;

        // Load playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    
                    // First check age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    	setStatus(PlaylistStatus.STALE);
                    }
                    else {
	                    playlist = loader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
			            AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        // The preferences file is named by the action prefix without its trailing dot, the same
        // name putStatus writes to; with nothing stored the result is UNKNOWN.
        SharedPreferences prefs = 
        		cw.getSharedPreferences(
        				getActionPrefix().substring(0, getActionPrefix().length() - 1), 
        				MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS"))
        		statusCode = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return statusCode;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
	 * an expansion runs.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The broadcast helpers use this manager, so they rely on onCreate having run, which the
        // framework does before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Abort a running loader, unless a playlist is being saved
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
    		// Force the loader to terminate
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// Cancel expansion
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        // Each action is matched as the prefix plus a suffix; an unknown or null action falls
	        // through every branch and does nothing.
	        if ((getActionPrefix() + "action.LOAD").equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent
	                    .getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
	            final long maxAge = intent
	                    .getLongExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

	            // A null filename is broadcast without a FILENAME extra, since broadcastError adds
	            // only non-null values.
	            if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;	            	
	            }
	            else {
		            Playlist pl = loadPlaylist(filename, maxAge); 
		            
		            // Cancellation is checked before the result is reported, so a cancelled load
		            // ends as CANCELLED_LOADING even if a playlist came back.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
		            
		            if (pl != null)
		        	    broadcastPlaylistLoaded(filename, pl);
		            else
		            	broadcastPlaylistNotLoaded(filename);
	            }
	        }
	        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion builds on the playlist from the last load or expansion; with none, it
	        	// ends in ERROR_EXPANDING with no filename or id.
	        	Playlist originalPlaylist = getLastPlaylist();
	        	if (originalPlaylist != null) {
		        	Playlist expandedPlaylist = null;
		        	String playlistId = originalPlaylist.id;
		        	
		        	// Resource IDs of the arrays the playlist is expanded from
		        	int filesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
		        	// Only an empty filename is excluded here; savePlaylist also rejects null and
		        	// then reports ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename)
		        			&& intent.getBooleanExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
		        	// A cancel that arrived before expansion started stops here, before any
		        	// resources are read.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, originalPlaylist.id);
		        		return;
		        	}
		        	else if (originalPlaylist != null) {
			        	Resources resources = this.getResources();
			        	if (resources != null) {
				        	expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
				        	if (expander != null) {
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] tracktypes = resources.getStringArray(trackTypesResId);
				        		expander.description = originalPlaylist.description;
				        		expander.copyright = originalPlaylist.copyright;
				        		expander.author = originalPlaylist.author;
				        		expander.artwork = originalPlaylist.artwork;
				        		expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
				    		}
			        	}
			        }
		        
			        // Do we need to cancel before saving?
		            if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;	            	
		            }

		            if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService gets the expanded playlist first; the broadcast then makes
		            	// it the new lastPlaylist, so a later SAVE writes the expanded version.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	
		            	if (expandedPlaylist != null)
		            		broadcastPlaylistExpanded(expandedPlaylist);
		            	
		            	// Saving will be done from IntentService context
		            	if (saveAfterExpanding)
		            		savePlaylist(expandedPlaylist, filename);
		            }
		            else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            Playlist originalPlaylist = 
	            		getLastPlaylist();
	            String filename = intent
	                    .getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
	            // A null lastPlaylist or a null or empty filename makes savePlaylist report
	            // ERROR_SAVING.
	            savePlaylist(originalPlaylist, filename);
	        }
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a load or expansion already running on the worker; the queued CANCEL intent later
			// does nothing in onHandleIntent.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // onHandleIntent reads this flag at its cancellation checks.
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Cancel expansion
                if (expander != null) {
                	expander.cancel();
                }
                
                stopSelf();
			}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * The field feeds onDestroy and the STATUS extra of broadcasts; the stored copy lets other
     * components read it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);

    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
        		getSharedPreferences(
        				getActionPrefix().substring(0, getActionPrefix().length() - 1),
        				MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so a readStatus call made after setStatus returns
	            // sees the new value.
	            editor.commit();
        	}
        }
    }
    
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored as lastPlaylist before sending, and only its id goes in the
            // intent, so receivers fetch the playlist itself with getLastPlaylist.
            lastPlaylist = playlist;
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
	}
	
    /**
     * Replaces the loader field with one wrapping the given playlist and writes it. Setting SAVING
     * first keeps onDestroy from cancelling this loader. Success gives SAVED and a PLAYLIST_SAVED
     * broadcast; bad arguments or an IOException fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;                        
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
