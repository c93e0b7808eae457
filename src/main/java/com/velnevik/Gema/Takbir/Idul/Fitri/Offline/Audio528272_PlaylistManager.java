/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It keeps the
 * current result in the static sharedPlaylist, records each step as a status in private
 * preferences and reports outcomes through local broadcasts. A load reads a file and checks its
 * age. An expand builds a new playlist from sharedPlaylist plus four string-array resources. A
 * save writes sharedPlaylist to a file. Because expand and save read sharedPlaylist, they act on
 * whatever an earlier load, expand or setSharedPlaylist left there. A cancel intent is handled on
 * the main thread in onStartCommand, which flags the work that onHandleIntent checks after loading
 * or building.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Playlist.PlaylistExpander;
import com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Playlist.PlaylistLoader;
import com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528272_PlaylistManager extends IntentService {

	// Action for loading a playlist (to be sent as the Intent action)
	protected static final String ACTION_LOAD;
	
	// Action for expanding a playlist (to be sent as an Intent action)
	protected static final String ACTION_EXPAND;

	// Action for saving a playlist
	protected static final String ACTION_SAVE;

	// Action for cancelling the current task
    protected static final String ACTION_CANCEL;

    // Filename parameter
	protected static final String EXTRA_FILENAME;

	// Maximum file age parameter
	protected static final String EXTRA_MAX_AGE_MILLISECS;
	
	// Parameter indicating that the expanded playlist should be saved after expanding it
	protected static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	// Status parameter
	protected static final String EXTRA_STATUS;
	
	// Playlist filenames array resource identifier parameter
	protected static final String EXTRA_FILES_RES_ID;
	
	// Playlist titles array parameter
	protected static final String EXTRA_TITLES_RES_ID;
	
	// Playlist descriptions array parameter
	protected static final String EXTRA_DESCRIPTIONS_RES_ID;
	
	// Playlist track types array parameter
	protected static final String EXTRA_TRACK_TYPES_RES_ID;
	
	// Playlist ID parameter
	protected static final String EXTRA_PLAYLIST_ID;
	
	// Intent action representing that a playlist has been successfully loaded, for broadcast
	// purposes.
	protected static final String BROADCAST_PLAYLIST_LOADED;
	
	// Intent action representing that a playlist has been successfully saved, for broadcast
	// purposes.
	protected static final String BROADCAST_PLAYLIST_SAVED;

	// Intent action representing that a playlist has been successfully expanded, for broadcast
	// purposes.
	protected static final String BROADCAST_PLAYLIST_EXPANDED;

	// Intent action representing that a playlist could not be loaded, for broadcast
	// purposes.
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED;
	
	// Intent action representing that an error ocurred when loading, saving, or expanding a playlist
	protected static final String BROADCAST_ERROR;
	
	// Preferences name, also the prefix of actions and broadcasts
	private static final String PREFERENCE_PACKAGE_NAME;
	
	// Key name for playlist status
	private static final String KEY_STATUS;

	static {		
		// Names the preferences file and prefixes the actions and broadcasts; the extras below use
		// a different fixed prefix, so getPackagePrefix matches actions and broadcasts but not
		// extras.
		PREFERENCE_PACKAGE_NAME = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager";
		KEY_STATUS = "STATUS";

		ACTION_LOAD = PREFERENCE_PACKAGE_NAME + ".action.LOAD";		
		ACTION_EXPAND = PREFERENCE_PACKAGE_NAME + ".action.EXPAND";
		ACTION_SAVE = PREFERENCE_PACKAGE_NAME + ".action.SAVE";
		ACTION_CANCEL = PREFERENCE_PACKAGE_NAME + ".action.CANCEL";
		
		EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS"; 

		EXTRA_FILES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		EXTRA_FILENAME = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME";
		EXTRA_STATUS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS";
		EXTRA_PLAYLIST_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID";
		
		BROADCAST_PLAYLIST_LOADED = PREFERENCE_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_SAVED = PREFERENCE_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_EXPANDED = PREFERENCE_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCE_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";		
		BROADCAST_ERROR = PREFERENCE_PACKAGE_NAME + ".broadcast.ERROR";	
	}
	
	/**
	 * Static, so it outlives each intent and each service instance within the process; load,
	 * expand and setSharedPlaylist write it, while expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	// Volatile fields that may be accessed at any time from other threads
    private volatile PlaylistExpander builder;
    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread, so these fields are read across threads.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, never cleared, so once a cancel arrives every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

	public Audio528272_PlaylistManager() {
		super("Audio528272_PlaylistManager");
		// Only the in-memory value; nothing reaches preferences until the first updateStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Signal the playlist loader to interrupt processing
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = LoadState.CANCELLED;			
		}
		
		// Signal the playlist expander to interrupt processing
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
				
		super.onDestroy();
	}

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while earlier work
     * is still running rather than waiting in the queue; the cancel intent still goes to super and
     * reaches onHandleIntent, where it matches no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;

				// Signal the playlist loader to interrupt processing
				if (loader != null) {
					loader.state = LoadState.CANCELLED;			
				}

				// Signal the playlist expander to interrupt processing
				if (builder != null) {
					builder.cancel();
				}

			    stopSelf();
			}
		}	    	

    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time, so the actions never overlap
		// with each other.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String filename = null;
			String playlist_id = null;
			if (ACTION_LOAD.equals(action)) {
				// Mark that we are loading the playlist
				updateStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is missing;
				// createLoadIntent passes 0, which turns the age check off.
				long max_file_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !("".equals(filename))) {
					
					playlist = loadPlaylist(filename, max_file_age_millisecs);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any of three cancel sources sends the load to CANCELLED_LOADING, even when a
				// playlist was read.
				if (!cancelled && !(loader != null && loader.isCancelled()) && !(builder != null && builder.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// Notify of new playlist on a broadcast
					        Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					        // The playlist is stored before the broadcast goes out, so receivers
					        // can fetch it with getSharedPlaylist; the intent itself only carries
					        // the filename and id.
					        sharedPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        localBroadcastManager.sendBroadcast(broadcast);					        
					   }
					}
					else {
						
						// Notify that new playlist not loaded on a broadcast
				        Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				        // This carries the status left by loadPlaylist: STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        localBroadcastManager.sendBroadcast(broadcast);					        
					}
				}
				else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Mark that we are expanding the playlist
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
								
				// Source playlist to expand
				Playlist source_playlist = sharedPlaylist;
				if (source_playlist != null) {
					playlist_id = source_playlist.id;
					// A missing resource-id extra comes back as 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save_after_expanding = false;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and "".equals(null) is false, so the save flag
					// is still read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					}
					if (!cancelled) {
						if (source_playlist != null) {

							// Expand playlist
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that onStartCommand or onDestroy can
								// cancel it while the tracks are being built.
								builder = new PlaylistExpander(source_playlist.id, source_playlist.title);
								if (builder != null) {
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] types = res.getStringArray(track_types_res_id);
									// The metadata is carried over from the source playlist,
									// because the expander is only given its id and title.
									builder.baseDate = source_playlist.baseDate;
									builder.imageUrl = source_playlist.imageUrl;
									builder.thumbnailUrl = source_playlist.thumbnailUrl;
									builder.purchaseUrl = source_playlist.purchaseUrl;
									expanded = builder
										.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist.id);
						return;
					}
	
					// Catches a cancel that arrived during addTracks or build.
					if (!(builder != null && builder.isCancelled())) {
						if (expanded != null) {
							updateStatus(PlaylistStatus.EXPANDED);
					
							// The audio service gets the expanded playlist before it is published.
							AudioService.onPlaylistExpanded(expanded);
	
							// Broadcast received data
							if (expanded != null) {
						    	// Notify of new playlist on a broadcast
						        Intent broadcast = new Intent();
						        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						        // Replaces the source, so a later ACTION_SAVE writes the expanded
						        // playlist.
						        sharedPlaylist = expanded;
						        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						        localBroadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after the broadcast, so the status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if (save_after_expanding) {
								savePlaylist(expanded, filename);
							}
			
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Mark that we are saving the playlist
				updateStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


	/**
	 * Reads the status that updateStatus persisted, so other components can check progress without
	 * binding to the service; it returns UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCE_PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
						KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
	
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {

		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	static void setSharedPlaylist(Playlist playlist) {

		sharedPlaylist = playlist;
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio528272_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * commit writes synchronously, so readStatus called after this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PREFERENCE_PACKAGE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(key, status.name());
			    editor.commit();
			}
		}
	}
	
	// Update playlist status
	private void updateStatus(PlaylistStatus newStatus) {
		
		// The field is set first because broadcastError and the not-loaded broadcast read status,
		// not preferences.
		status = newStatus;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers set the failure status with
	 * updateStatus before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(broadcast);					        
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
    private Playlist loadPlaylist(String filename, long max_file_age_millisecs) {
		
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// now is taken before the read, so time spent loading does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long file_age_millisecs = now - loader.timestamp;
					// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the max, so the status is STALE and null is returned; a
					// future timestamp gives a negative age, which is also stale, and a max of 0
					// or less skips the check.
					if (max_file_age_millisecs > 0 && (file_age_millisecs < 0 || file_age_millisecs > max_file_age_millisecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					
						// AudioService receives the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnex) {
				updateStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ioex) {
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !("".equals(filename))) {

			updateStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	
			// Write the playlist to the given file
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the shared error path below, which every other route reaches.
				return;
			} catch (IOException ieox) {
				ieox.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Includes the trailing dot, so callers can append an action or broadcast suffix directly.
	 */
	public static String getPackagePrefix() {		
		return PREFERENCE_PACKAGE_NAME + ".";
	}
}
