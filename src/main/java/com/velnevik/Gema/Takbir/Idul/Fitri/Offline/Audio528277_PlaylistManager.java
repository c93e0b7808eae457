/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader and
 * can reject it by age. An expand rebuilds the cached playlist with tracks from four string-array
 * resources through PlaylistExpander, and a save writes the cached playlist to a file. The static
 * cachedPlaylist links these steps: a load fills it, an expand reads and replaces it, and a save
 * writes it out. Every status change is also written to SharedPreferences, so the static helpers
 * can check progress from any context, while a CANCEL intent is caught in onStartCommand to stop
 * work already under way.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528277_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Extra keys use this prefix, which lacks the Audio528277 segment that the action and
	 * preference names carry.
	 */
	private static final String EXTRA_PREFIX =
		"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.";
	private static final String ACTION_PREFIX =
		"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528277.PlaylistManager.";
	/**
	 * This preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name
	 * written by writeStatus.
	 */
	private static final String PREFS_NAME =
		"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528277.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Age limit in milliseconds; a value of zero or less turns the staleness check off.
	 */
	private static final String MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; the error and not-loaded broadcasts copy it
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and save so that onStartCommand and onDestroy can mark the current
	 * read or write as cancelled.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistBuilder;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist cachedPlaylist;
	
	public Audio528277_PlaylistManager() {
		super("Audio528277_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which disables the staleness check; a load intent without the extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio528277_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE, 0l);
		return intent;
	}

	/**
	 * Loads a playlist from storage. If it is successfully loaded, then the file's
	 * timestamp is checked and the playlist is considered stale if the file is older
	 * than {@code maxAgeMillis} (only when that value is positive).
	 * 
	 * @param filename	The file to load
	 * @param maxAgeMillis	The maximum accepted age of the file
	 * @return The playlist, or null on error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if ( ! playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// A file timestamp later than now gives a negative age and also counts as
					// stale; for example, with maxAgeMillis 86,400,000 and a file written
					// 90,000,000 ms earlier, the age exceeds the limit and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service hears about the playlist here, before onHandleIntent
					// caches it and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null  && settings.contains(PREF_STATUS))
		status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status rather than the service field, so they work without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves a playlist to disk, under the given filename.
	 * 
	 * @param playlist	The playlist to save
	 * @param filename	The filename to save it under
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist also covers a SAVE or save-after-expand request made before any playlist
		// was cached.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so cancellation can reach it, though onDestroy leaves the writer alone
		// while the status is SAVING.
		playlistStore = new PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed from this status, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which the service lifecycle sets before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only reads, and writes made under another status,
		// are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra, a load treats files older than one day (86,400,000 ms) as
				// stale.
				final long maxAge = intent.getLongExtra(MAX_AGE, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null test so that a cancelled load is
					// reported as an error broadcast rather than as PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status here explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is set before broadcasting so that receivers calling
						// getCurrentPlaylist get the new playlist.
						cachedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already cached by a load or by setCurrentPlaylist.
				final Playlist playlist = cachedPlaylist;
				Playlist expanded = null;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					// Each of the four resource ids must be supplied, since the default of 0 names
					// no resource for getStringArray.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename disables saving; a null filename does not, so the later
					// savePlaylist call sets ERROR_SAVING and broadcasts an error.
					final boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistBuilder = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Metadata is carried over from the source playlist so the
								// expanded one keeps its description, author, artwork and
								// category.
								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
								playlistBuilder.artwork = playlist.artwork;
								playlistBuilder.category = playlist.category;
								
								expanded = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from the main thread while addTracks or build
					// is running.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);						
					}
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the cache before the broadcast, so
						// receivers and a later SAVE see it.
						cachedPlaylist = expanded;
						broadcastIntent.putExtra(PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save that follows moves the persisted status on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}						
				} else {
					// With nothing cached there is no playlist id to report, so the error carries
					// neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is cached at the time this intent is reached in the queue, which
				// may be an expanded playlist from an earlier EXPAND.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(cachedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches work that
		// onHandleIntent is doing right now; stopSelf then runs onDestroy's cancellation as well.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The superclass still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
