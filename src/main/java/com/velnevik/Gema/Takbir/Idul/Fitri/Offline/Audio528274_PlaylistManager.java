/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. It reports each outcome as a local broadcast and stores every status change in
 * SharedPreferences, so the static helpers can read the state from other components. LOAD reads a
 * file through Playlist.PlaylistLoader and stores the result in the static currentPlaylist. EXPAND
 * and SAVE then work from that stored playlist, so a load or setCurrentPlaylist must come first.
 * CANCEL is handled in onStartCommand, which marks the running loader or expander cancelled
 * without waiting for the queue.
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

public class Audio528274_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL in onStartCommand and checked after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio528274_PlaylistManager(){
		super("Audio528274_PlaylistManager");
	}


	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist. The one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent =
			new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.LOAD",
				null, context, Audio528274_PlaylistManager.class);
		intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}


	/**
	 * Returns null on cancel, failure, staleness or a missing file, and sets the matching status.
	 * On a plain cancel the status stays LOADING for onHandleIntent to replace. Example: with a
	 * max age of 86400000 and a file stamped 25 hours earlier, age is 90000000, which is greater
	 * than the max, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistIo = new Playlist.PlaylistLoader();
		
		if(playlistIo == null) {
			return null;
		}
		try {
			// Taken before the load, so age is measured from when loading began.
			final long now = System.currentTimeMillis();
			playlistIo.load(this, filename);
			if(playlistIo.isCancelled() || playlistIo.isFailed()) {
				if(playlistIo.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			else if(maxAgeMillis > 0) {
				final long age = now - playlistIo.timestamp;
				// A negative age, meaning a timestamp in the future, is also treated as stale.
				if(age < 0 || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			final Playlist playlist = playlistIo.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent checks for cancellation, so
			// it can be told even when the load then ends as CANCELLED_LOADING.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}


	/**
	 * Reads the status last stored by setStatus. A stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager", 0);
		if(prefs == null || !prefs.contains("STATUS")) {
			return defaultStatus;			
		}
		final String status = prefs.getString("STATUS", defaultStatus.name());
		return PlaylistStatus.valueOf(status);
	}


	public static String getActionPrefix() {
		return "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * The parameter hides the static field, so callers choose which playlist to write. Bad input
	 * reports ERROR_SAVING without touching the file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if(currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A fresh loader wraps the playlist, and the field then lets onDestroy see the write in
		// progress.
		playlistIo = new Playlist.PlaylistLoader(currentPlaylist);
		if(playlistIo == null) {
			return;
		}
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving because an expand may end by calling savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// An active loader is left alone while SAVING so a write in progress finishes. Otherwise a
		// reading or writing loader is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(playlistIo != null) {
				if(playlistIo.isReading() || playlistIo.isWriting()) {
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis =
					intent.getLongExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load because CANCEL can arrive while it runs. A cancel
				// outranks a null result, so receivers get ERROR with CANCELLED_LOADING rather
				// than PLAYLIST_NOT_LOADED.
				if(cancelRequested || playlistIo != null && playlistIo.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist == null) {
					final Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(
						"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoaded.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS",
						status.name());
					playlistNotLoaded.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
						filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
					return;
				}
				if(playlist != null) {
					final Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(
						"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					playlistLoaded.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
						filename);
					playlistLoaded.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			}
			else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy so that a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				final Playlist whispers = currentPlaylist;
				if(whispers == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = whispers.id;
				
				// All four resource ids must be given. An id of 0 makes getStringArray throw
				// Resources.NotFoundException, which this method does not catch.
				final int filesResId = intent.getIntExtra(
					"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
					"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId =
					intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId =
					intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra(
					"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
				Playlist expanded = null;
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, whispers.id);
					return;
				}
				else if(whispers != null) {
					final Resources resources = getResources();
					if(resources != null) {
						playlistExpander =
							new Playlist.PlaylistExpander(whispers.id, whispers.title);
						if(playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray =
								resources.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it alongside the added tracks.
							playlistExpander.annotation = whispers.annotation;
							playlistExpander.image = whispers.image;
							playlistExpander.creator = whispers.creator;
							playlistExpander.info = whispers.info;
							expanded = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray,
								trackTypesArray).build();
						}
					}
				}
				// Checked after build because onStartCommand or onDestroy may cancel the expander
				// while it is running.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if(expanded != null) {
						final Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(
							"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before the broadcast, so later SAVE or
						// EXPAND intents use the expanded one.
						currentPlaylist = expanded;
						playlistExpanded.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID",
							expanded.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static currentPlaylist. If none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(
						"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME");
					savePlaylist(currentPlaylist, filename);
			}
			else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so CANCEL acts at once rather than waiting
		// behind the running intent. The intent is still passed to super and queued, and
		// onHandleIntent then ignores it.
		if(intent != null && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.CANCEL"
			.equals(intent.getAction())) {
			cancelRequested = true;
			if(playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels whatever is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Carries the current status name so receivers can tell which failure happened. Filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSaved = new Intent();
		playlistSaved.setAction(
			"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}


	/**
	 * The field and the stored value are set together. Broadcasts read the field, and the static
	 * helpers read the stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}


	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs =
			getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager", 0);
		if(sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
}
