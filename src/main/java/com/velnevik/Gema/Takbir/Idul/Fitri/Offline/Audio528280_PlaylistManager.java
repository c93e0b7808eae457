/*
 * A background IntentService that loads a playlist file and checks its age, expands the current
 * playlist from string-array resources, and saves playlists, reporting each outcome through local
 * broadcasts. Intents are handled one at a time on the worker thread in onHandleIntent, while
 * cancel requests are caught earlier in onStartCommand so they can flag the loader or expander
 * that is running. Each status change goes into a volatile field and is also committed to shared
 * preferences, which lets the static helpers answer from any component. The loaded or expanded
 * playlist sits in a static field shared across service instances and is handed to AudioService.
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

/**
 *	This service loads, saves and expands playlists in the background and reports
 *  its status to other parts of the application by sending local broadcast intents.
 */

public class Audio528280_PlaylistManager extends IntentService
{
	/*** Constants								***/
	
	/** Actions supported by this IntentService */
	public static final String ACTION_LOAD = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.LOAD";
	/**
	 * Saves the static current playlist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.SAVE";
	/**
	 * Needs a current playlist and all four resource id extras.
	 */
	public static final String ACTION_EXPAND = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand; the same intent is still queued afterwards, but onHandleIntent
	 * has no branch for it and ignores it.
	 */
	public static final String ACTION_CANCEL = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.CANCEL";
	
	/** Action prefix used by this IntentService's intent broadcasts */
	public static String getActionPrefix()
	{
		return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.";
	}
	
	/** Broadcast actions sent out by this service */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when loading finished without a playlist; carries EXTRA_STATUS and the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_STATUS with the current status name, plus the filename or playlist id when the
	 * caller knows them.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** Extras used as arguments for supported ACTION constants */
	public static final String EXTRA_FILENAME = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to one day when absent; 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource ids, read with a default of 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extras sent out with broadcast intents */
	public static final String EXTRA_STATUS = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/*** Members								***/
	
	/** Current status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set when a cancel action arrives, stops loading and expanding */
	private volatile boolean cancelled;
	
	/** Loads or saves the playlist file; kept so loading can be cancelled */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Makes it possible to cancel expanding */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Current playlist that is loaded */
	private static Playlist currentPlaylist = null;
	
	/** Used to broadcast changes to playlist status */
	private LocalBroadcastManager broadcaster;
	
	  /******************
	   * Public Methods *
	   ******************/
	/**
	 *	Sets static var currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Getter for playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the committed status rather than the field, so it works without a service instance; it
	 * holds whatever was last committed, so it can still read EXPANDING if the process ends
	 * mid-expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING ||
			   storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING ||
			   storedStatus == PlaylistStatus.EXPANDING;
	}
	
	
	  /************************
	   * Service Lifecycle	 *
	   ************************/
	/** Names the worker thread */
	public Audio528280_PlaylistManager() {
		super("Audio528280_PlaylistManager");
	}
	

	

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast in onHandleIntent goes
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * 	Cancels any loading or expanding that is still in progress.
	 */
	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, so a write in progress is allowed to
		// finish; otherwise a reading or writing loader is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	  /*********************
	   * IntentService API	*
	   *********************/
	
	/** Handles intent based on the action */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Nothing to do without an intent.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is committed before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole attempt.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long ONE_DAY_MILLISECS = 86400000L; //(24 * 60 * 60 * 1000)
			// createLoadIntent passes 0 here, so its loads skip the age check; an intent without
			// the extra gets the one-day limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			// A null or empty filename fails at once; broadcastError leaves a null filename out of
			// the broadcast.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load it
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any source wins even over a playlist that loaded; an expander
				// cancelled during an earlier request in this instance also counts.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent stickyIntent = new Intent();
						stickyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						stickyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one; status was already set to
						// FRESH inside loadPlaylist.
						currentPlaylist = playlist;
						stickyIntent.putExtra(EXTRA_FILENAME, filename);
						stickyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(stickyIntent);
					}
				} else {
					Intent stickyIntent = new Intent();
					stickyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					stickyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds what loadPlaylist decided: STALE, NOT_FOUND or
					// ERROR_LOADING.
					stickyIntent.putExtra(EXTRA_STATUS, status.name());
					stickyIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(stickyIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps this expansion on one playlist even if setCurrentPlaylist is
			// called meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// A missing id stays 0, which is never a valid resource, so getStringArray below would
			// throw Resources.NotFoundException; callers must supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, e.g. flag true with no filename leads
			// savePlaylist to report ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			// A cancel that arrived before this request started stops it before any resources are
			// read.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
					// Kept in the field so onStartCommand and onDestroy can cancel it from the
					// main thread while addTracks runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Metadata is copied from the source playlist so the expanded one keeps
						// it.
						expander.author =  playlist.author;
						expander.link =   playlist.link;
				        
						expander.description =   playlist.description;
						expander.image =   playlist.image;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		    
			// Checked before the result, so a cancellation is reported even if build returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist before currentPlaylist is replaced and before
				// the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent stickyIntent = new Intent();
					stickyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					stickyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					stickyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(stickyIntent);
				}
				// Saving comes after the expanded broadcast; status then moves through SAVING to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already in progress instead of waiting behind it.
		if (intent != null) {
			// If cancelling...
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Cancel any loader or expander that may be working in the background
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/*****************************
	 * Internal Playlist Methods *
	 *****************************/
	/**
	 *	Loads a Playlist file and checks that it is not older than maxAgeMillisecs.
	 *  @param  filename The filename of the Playlist to load
	 *  @param  maxAgeMillisecs The cutoff for stale playlists, or 0 or less for no cutoff
	 *  @return An optional playlist if it loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		// The loader goes into the field before loading so a cancel can mark it.
		if ((playlistFile = new Playlist.PlaylistLoader()) != null)
		{
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled load leaves status at LOADING and returns null; the caller reports
				// CANCELLED_LOADING.
				if (playlistFile.isCancelled()) {
					// Nothing loaded
				} else if (playlistFile.isFailed()) {
					failStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					// Example: maxAge 86400000 and a file written two hours ago gives age 7200000,
					// which is within the limit, so status is FRESH; a negative age (timestamp
					// later than now) counts as stale unless the limit is off.
					long fileAgeMillisecs = nowMillisecs - playlistFile.timestamp;
					// Freshness checked
					if (maxAgeMillisecs <= 0
						|| (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND.
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failStatus != null) {
				updateStatus(failStatus);
			}
		}

		return playlist;
	}


	/**
	 *	Saves the playlist to the given file and broadcasts the result.
	 *  @param  playlist The Playlist to be saved
	 *  @param  filename The filename of the Playlist to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onDestroy see the write, which it skips while
			// status is SAVING.
			if ((playlistFile = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					playlistFile.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the same preferences file and key that updateStatus writes; valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String STATUS = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void storeStatus(String key, PlaylistStatus status) {
		// Store status in shared preferences
		SharedPreferences prefs =
				this.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so getStoredStatus sees the new value as soon as
				// this returns.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Both copies are updated together: the field feeds broadcastError and onDestroy, the
	 * preference feeds the static helpers.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		PlaylistStatus storedStatus = status;
		storeStatus("STATUS", storedStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		// Send broadcast intent with the saved filename
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(statusIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so each caller runs updateStatus first to get the right value
		// into the broadcast.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
		
	/** Creates an intent to load the specific playlist filename with this service */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio528280_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a file that exists and reads without
		// error always loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

}
