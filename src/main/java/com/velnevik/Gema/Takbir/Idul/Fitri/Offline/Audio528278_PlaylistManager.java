/*
 * Loads, expands and saves a playlist one request at a time on the worker thread of an
 * IntentService, reporting each outcome through in-process local broadcasts and persisting a
 * status enum to private SharedPreferences so other components can poll progress through the
 * static getters. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources, and SAVE writes the current playlist. The static
 * currentPlaylist is shared across requests and service instances, so EXPAND and SAVE act on
 * whatever a prior LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after its blocking
 * steps.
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

public class Audio528278_PlaylistManager
	extends 						IntentService
{
	static final String 			ACTION_PREFIX 					= "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528278.PlaylistManager.";
	static final String 			ACTION_BROADCAST_PREFIX 		= ACTION_PREFIX + "broadcast" + ".";
	/**
	 * Extra keys use a different prefix from the action strings, so receivers must use these
	 * constants rather than building keys from ACTION_PREFIX.
	 */
	static final String 			EXTRA_PREFIX 					= "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.";

	public static final String 		ACTION_LOAD 					= ACTION_PREFIX + "action" + ".LOAD";
	public static final String 		ACTION_SAVE 					= ACTION_PREFIX + "action" + ".SAVE";
	public static final String 		ACTION_EXPAND 					= ACTION_PREFIX + "action" + ".EXPAND";
	public static final String 		ACTION_CANCEL 					= ACTION_PREFIX + "action" + ".CANCEL";

	public static final String 		BROADCAST_PLAYLIST_LOADED 		= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String 		BROADCAST_PLAYLIST_NOT_LOADED 	= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String 		BROADCAST_PLAYLIST_SAVED 		= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String 		BROADCAST_PLAYLIST_EXPANDED 	= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String 		BROADCAST_ERROR 				= ACTION_BROADCAST_PREFIX + "ERROR";

	public static final String 		EXTRA_STATUS 					= EXTRA_PREFIX + "extra" + ".STATUS";
	public static final String 		EXTRA_FILENAME 					= EXTRA_PREFIX + "extra" + ".FILENAME";
	public static final String 		EXTRA_PLAYLIST_ID 				= EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";

	/**
	 * These private extras are read only inside onHandleIntent; the resource ids default to 0 when
	 * absent.
	 */
	private static final String 	EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";
	private static final String 	EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + "extra" + ".FILES_RES_ID";
	private static final String 	EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";
	private static final String 	EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";
	private static final String 	EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";
	private static final String 	EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";

	private static final String 	MANAGER_PREFS 					= "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528278.PlaylistManager";

	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in int before widening to long; used only when a
	 * LOAD intent carries no max-age extra.
	 */
	private static final long 		DEFAULT_MAX_AGE_MILLISECS 		= 1000 * 60 * 60 * 24;	// one (1) day
	/**
	 * Preference key under which setStatus stores the enum name.
	 */
	private static final String 	STATUS 							= "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status 				= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled 					= false;
	private volatile Playlist.PlaylistLoader loader 			= null;
	private volatile Playlist.PlaylistExpander expander 	= null;
	private static Playlist 		currentPlaylist 				= null;
	private android.support.v4.content.LocalBroadcastManager 	broadcaster;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value comes only from putStatus
	 * as status.name(), so valueOf round-trips it.
	 */
	static PlaylistStatus 		getStatus(ContextWrapper wrapper) {
		PlaylistStatus result;
		SharedPreferences prefs;
	
		result = PlaylistStatus.UNKNOWN;	// default
		prefs = wrapper.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (result);
	} // getStatus

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
	 * an expansion.
	 */
	static boolean 				isLoading(ContextWrapper wrapper) {
		PlaylistStatus status;
		boolean result;
		
		status = getStatus(wrapper);
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return (result);
	} // isLoading

	static boolean 				isSaving(ContextWrapper wrapper) {
		PlaylistStatus status;
		boolean result;
		
		status = getStatus(wrapper);
		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return (result);
	} // isSaving

	static boolean 				isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status;
		boolean result;
		
		status = getStatus(wrapper);
		result = (status == PlaylistStatus.EXPANDING);
		return (result);
	} // isExpanding

	/**
	 * A max age of 0 tells loadPlaylist to skip the age check, so any successfully read file is
	 * accepted, unlike the one-day default used when the extra is missing.
	 */
	static Intent 				createLoadIntent(Context context, String filename) {
		Intent intent;

		intent = new Intent(Audio528278_PlaylistManager.ACTION_LOAD, null, context, Audio528278_PlaylistManager.class);
		intent.putExtra(Audio528278_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio528278_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return (intent);
	} // createLoadIntent

	/**
	 * Returns the playlist only when the read succeeds and is fresh enough; every other outcome
	 * returns null and leaves the reason in status for the caller's broadcast.
	 */
	private Playlist 			loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result;
		long now;
		long age;
		
		result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Captured before the read so the age measures the file against the start of
				// loading.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the load is cancelled, neither branch runs: status stays LOADING and null is
				// returned. A failed load is ERROR_LOADING.
				if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
					age = now - this.loader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp two days old give age
					// 172,800,000, which exceeds the limit, so the result is STALE and null; a
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
			    this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
			    this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
	} // loadPlaylist

	/**
	 * Keeps the in-memory field, which the broadcasts read, and the persisted copy, which the
	 * static getters read, in step.
	 */
	private void 				setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(STATUS, status);
	} // setStatus

	public static String 		getActionPrefix() {
		return (ACTION_PREFIX);
	}

	private void 				putStatus(String key, PlaylistStatus status) {
	    Context context;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
	
	    context = this;
		prefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
	    if (prefs != null) {
			editor = prefs.edit();            
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so a getStatus call made after setStatus returns
	        	// sees the new value.
	        	editor.commit();
	        }
	     }
	} // putStatus

	static Playlist 			getCurrentPlaylist() {
		return (Audio528278_PlaylistManager.currentPlaylist);
	} // getCurrentPlaylist

	static void 				setCurrentPlaylist(Playlist playlist) {
		Audio528278_PlaylistManager.currentPlaylist = playlist;
	} // setCurrentPlaylist

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; success returns early after broadcasting SAVED.
	 */
	private void 				savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))){
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy and onStartCommand can reach the loader that is
			// writing.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
		    	try {
		    		this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					return;	// all is well
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// if we get here we had an error
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	} // savePlaylist

	private void 				broadcastPlaylistSaved(String filename) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcaster.sendBroadcast(intent);
	} // broadcastPlaylistSaved

	private void 				broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the cause apart by this status name; filename and playlist id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	} // broadcastError

	public Audio528278_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio528278_PlaylistManager");
	} // constructor

	@Override
	public void 				onCreate() {
		super.onCreate();
		// Every broadcast method depends on this, so no broadcast may happen before onCreate.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int 					onStartCommand(Intent intent, int flags, int startId) { 
		if (intent != null) {
			final String action = intent.getAction();  
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// Marks the running loader CANCELLED; loadPlaylist and onHandleIntent check
					// isCancelled() after load returns.
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void 				onDestroy() {
		// A loader is left alone while status is SAVING; any other loader still reading or writing
		// is marked cancelled.
		if  ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
			&&	((this.loader.isReading()) || (this.loader.isWriting()))){
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	} // onDestroy

	@Override
	protected void 				onHandleIntent(Intent intent)  {
		String action;
		String filename;
		long maxAgeMillis;
		Playlist playlist;
		Playlist current;
		Playlist expanded;
		Intent broadcast;
		Resources resources;
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		String expandedFrom;
		
		if (intent != null) {
			action = intent.getAction();  
			if (ACTION_LOAD.equals(action)) {
				// Set before any checks so isLoading reports true for the whole request, including
				// the error path.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio528278_PlaylistManager.EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(Audio528278_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio528278_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation sources turns the outcome into
					// CANCELLED_LOADING, including an expander left over from an earlier EXPAND in
					// the same instance.
					if ((!this.cancelled) && (((this.loader == null) || (!this.loader.isCancelled())))
					&&	((this.expander == null) || (!this.expander.isCancelled()))){
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(Audio528278_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced only on a successful load.
							Audio528278_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio528278_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio528278_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						else {
							broadcast = new Intent();
							broadcast.setAction(Audio528278_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(Audio528278_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcast.putExtra(Audio528278_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				expanded = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist; when it is null, the outer
				// else reports ERROR_EXPANDING with neither filename nor id.
				current = Audio528278_PlaylistManager.currentPlaylist;
				
				// load expansion params
				if (current != null) {
					expandedFrom = current.id;
					filesResId = intent.getIntExtra(Audio528278_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio528278_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audio528278_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audio528278_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio528278_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off saving whatever the save extra says.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(Audio528278_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
		
					// Checks the cancel flag before any resource arrays are read or the expander
					// is created.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					}
					else if ((current != null) && ((resources = this.getResources()) != null)){
						expander = new Playlist.PlaylistExpander(current.id, current.title); 
						
						if (expander != null){
							// The four arrays are passed to addTracks together, one entry per
							// track in each.
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the stream and data URLs of the one it
							// grows from.
							expander.shoutcastUrl = current.shoutcastUrl;
							expander.mediaUrl = current.mediaUrl;
							expander.dataUrl = current.dataUrl;
							expander.playlistUrl = current.playlistUrl;
							expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}

					// Cancellation is tested before the null check so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandedFrom);
					}
					else if (expanded == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandedFrom);
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcast = new Intent();
							broadcast.setAction(Audio528278_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Later SAVE requests and this save now act on the expanded playlist.
							Audio528278_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(Audio528278_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves status on to SAVING and then SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							this.savePlaylist(expanded, filename);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) { 
				// Saves whatever the shared current playlist holds; a null playlist ends as
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio528278_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) { 
				// cancelling is handled in onStartCommand
			} 
		}
	} // onHandleIntent

} // Audio528278_PlaylistManager
