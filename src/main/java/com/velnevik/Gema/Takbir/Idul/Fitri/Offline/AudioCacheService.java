/*
 * Keeps one current AudioCacheMap of download items, named by a cache file, and exposes it to
 * bound clients through AudioCacheApi. It starts helper services by intent to do the work:
 * AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader fetches audio,
 * and AudioCacheUpdater records a finished download in a cache file that is not current. Four
 * inner receivers take those helpers' local broadcasts, update the map and the shared bookkeeping,
 * and re-broadcast AudioCache events to the app. loadingFileName and savingFileName stop a second
 * loader or saver from starting for the same name. pendingDownloads and foregroundCount decide
 * when the service leaves the foreground, and lastChangeTime against lastSaveTime decides whether
 * a save is due. The static registry is how helpers and receivers find a map by file name, so a
 * map must be registered before its loader or saver runs.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static registry shared by every instance and by other components. It is created on the first
     * registerCache call, so getCache returns null until then.
     */
    private static Map<String,AudioCacheMap> cachesByName;

	/**
	 * File name the loader was last started for. startLoader refuses to start it again while it is
	 * set. It is cleared when the loader reports LOADED, CANCELLED, ERROR or FILE_NOT_FOUND for
	 * that name.
	 */
	private String loadingFileName;
	/**
	 * File name of the save in flight. A repeated request for the same name is dropped, and a
	 * SAVED, CANCELLED or ERROR result for any other name is ignored.
	 */
	private String savingFileName;

	/**
	 * Set in onCreate. Every broadcast method goes through it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the cache file that currentCache belongs to. While it is empty, switchCurrentFile
	 * adopts the first name it gets without saving first.
	 */
	private String currentFileName = "";
	/**
	 * Compared with lastChangeTime in hasChangedSinceSave. Both start at 0, so a fresh service
	 * with no changes never saves.
	 */
	private long lastSaveTime;
	/** When the save in flight started; a SAVED result counts the changes up to then. */
	private long savingStartTime;
	/**
	 * Set on every item status change and after each load or merge. This makes the next
	 * saveIfChanged write the map.
	 */
	private long lastChangeTime;
	/**
	 * Keys of downloads this service started or saw reported as DOWNLOADING. The set is created on
	 * the first add and set back to null when its last key is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Load that is waiting for the save in flight. The saver receiver starts it once that save
	 * ends, and startLoader clears it when it starts the same name itself.
	 */
	private String queuedFileName = "";
	/**
	 * Incremented once for each foreground notification shown. Each end of a pending download
	 * decrements it, and at zero the service saves if needed and leaves the foreground.
	 */
	private int foregroundCount;

	/**
	 * Handed to every map this service adopts, so deletes the map performs are reported as DELETED
	 * or as ERROR with a message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted( String filename, String fullPath, boolean success )
		{
			if( success ) {
				broadcastDeleted( filename, fullPath );
			} else {
				broadcastErrorMessage( filename, getString( R.string.unable_to_delete_file, fullPath ) );
			}
		}
	};

	/**
	 * Built while the object is constructed, before onCreate. That is why getDefaultCapacity is
	 * static.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap( getDefaultCapacity(), deleteCallback );
	/**
	 * When set, it receives each status change after the local broadcast has gone out.
	 */
	private AudioCacheApi.StatusListener externalListener;
	/**
	 * Stamping lastChangeTime here means any item state change marks the map as unsaved. It is
	 * attached to each map the service switches to.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged( String key, CacheItem.CacheState status ) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged( key, status );
			if( externalListener != null ) {
				externalListener.onStatusChanged( key, status );
			}
		}
	};

	/**
	 * The four receivers are created and registered in onCreate, then unregistered and nulled in
	 * onDestroy. The null checks keep registration to one per instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Returns default capacity for audio cache.
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Each call re-enters the foreground with the same notification id, so the notification is
	 * replaced rather than stacked. The counter records how many ends must arrive before
	 * stopForeground runs.
	 */
	private void showForegroundNotification( Notification note ) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, note);
	}

	/**
	 * Registers caches by file name in a static dictionary,
	 *   so that other components can access the cache for the same file.
	 * @param filename The name of the file; if null or empty, nothing is done.
	 * @param cache The cache to register, or null to remove item with given filename.
	 */
	public static void registerCache( String filename, AudioCacheMap cache )
	{
	    // ConcurrentHashMap rejects null keys and values. This check and the null-cache branch
	    // below mean put and remove only ever get legal arguments.
	    if( filename == null || filename.length() <= 0 ) {
	        return;
        }

	    if( cachesByName == null ) {
	        cachesByName = new ConcurrentHashMap<>();
        }

	    if( cachesByName == null ) {
	        return;
        }

	    // Passing a null cache unregisters the name instead of storing it.
	    if( cache != null ) {
            cachesByName.put( filename, cache );
        } else {
	        cachesByName.remove( filename );
        }
	}

	/**
	 * Fetches a cache by filename from registered caches.
	 * @param filename The name of the file we are seeking a cache for.
	 * @return Returns the named cache, or null if it has not been registered.
	 */
	public static AudioCacheMap getCache( String filename )
	{
	    // Returns null for an empty name or before anything has been registered.
	    if( filename == null || filename.length() <= 0 || cachesByName == null ) {
	        return null;
        }

		return cachesByName.get( filename );
	}

	/**
	 * Stores a persistent notfound_<name> flag in the service's private preferences.
	 * mergeAndDelete checks it and skips names that were already merged or were missing. apply
	 * writes in the background.
	 */
	private static void markNotFound( Context context, String filename )
    {
        if( filename == null || filename.length() <= 0 ) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
        if( preferences == null ) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if( editor != null ) {
            editor.putBoolean( "notfound_" + filename, true );
            editor.apply();
        }
    }

    /**
     * Returns false for an empty name or for a name that was never marked.
     */
    private static boolean isMarkedNotFound( Context context, String filename )
    {
        if( filename == null || filename.length() <= 0 ) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
        if( preferences == null ) {
            return false;
        }

        return preferences.getBoolean( "notfound_" + filename, false );
    }

	/**
	 * Starts the saver for one named map. A different name replaces savingFileName, so only the
	 * newest save's result is acted on.
	 */
	private void startSaver( String filename, AudioCacheMap cache )
	{
	    if( filename == null || filename.length() <= 0
            || cache == null || filename.equals( savingFileName ) ) {
	        return;
        }

		// The intent carries only the file name. The map itself is reached through the static
		// registry.
		Intent intent = new Intent( this, AudioCacheSaver.class );

		// Register the map so that it can be found by filename:
		registerCache( filename, cache );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", filename );
		savingFileName = filename;
		// A later SAVED sets lastSaveTime to this value, not to the time it arrives. Changes made
		// while the save runs therefore stay unsaved.
		savingStartTime = System.currentTimeMillis();

		// Below API 26 this starts the service normally. On 26 and up the started service must
		// call startForeground soon after.
		ContextCompat.startForegroundService( this, intent );
	}

	/**
	 * Makes filename current. If a map is already registered under that name it is adopted and
	 * rewired to this service's callbacks; otherwise an empty placeholder map is registered at
	 * once and the loader is started to fill it. isAlreadyLoaded controls whether the outgoing
	 * map's items are merged into the adopted one.
	 */
	private void switchToFile( String filename, boolean isAlreadyLoaded ) {
		AudioCacheMap cache = getCache( filename );

		if( cache != null ) {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;
			// Merge with the current cache before switching to the registered one:
			if( isAlreadyLoaded && currentCache != null && cache != currentCache ) {
				cache.merge( currentCache );
			}
			// A registered map becomes current even when nothing was merged into it.
			currentCache = cache;

		} else {
			// API calls act on this empty map until the loader reports LOADED. LOADED then calls
			// switchToFile(name, true) again to pick up whatever map is registered by then.
			currentCache = new AudioCacheMap( getDefaultCapacity(), deleteCallback );
			currentCache.statusListener = statusListener;
			registerCache( filename, currentCache );
			startLoader( filename );
		}

		// Set in both branches. The loader and downloader receivers compare incoming names against
		// it.
		currentFileName = filename;
	}

	final void startLoader( String filename ) {
		// Ignores an empty name or a load already started for the same name. A different name
		// replaces loadingFileName, so a CANCELLED or ERROR for the earlier one is then ignored.
		if( filename != null && filename.length() > 0 && !filename.equals( loadingFileName ) ) {
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", filename );
			loadingFileName = filename;
			startService( intent );
			// The queued load is being served now, so the queue is cleared.
			if( filename.equals( queuedFileName ) ) {
				queuedFileName = "";
			}
		}
	}

	private void saveIfChanged() {
		// Saves currentCache under currentFileName. If currentFileName is empty, startSaver
		// returns without saving.
		if( hasChangedSinceSave() ) {
			System.currentTimeMillis();
			startSaver( currentFileName, currentCache );
		}
	}

	/**
	 * Re-registers the current map under its name and saves it. switchCurrentFile calls this just
	 * before it replaces currentCache.
	 */
	private void saveCurrent() {
		registerCache( currentFileName, currentCache );
		saveCache( currentFileName );
	}

	private boolean hasChangedSinceSave() {
		// Uses a strict comparison, so a change stamped in the same millisecond as the save start
		// counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Content text and progress set on it stay in place for later builds.
	 * Its channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if( notificationBuilder == null ) {
			notificationBuilder =
					new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
							.setContentTitle( getString( R.string.status_downloading ) )
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon( android.R.drawable.stat_sys_download )
							.setTicker( "" )
							.setOnlyAlertOnce( true )
							.setOngoing( true )
							.setShowWhen( false );
		}
		return notificationBuilder;
	}


	private void saveCache( String saveFilename ) {
		// Always saves currentCache. The name may differ from currentFileName when a SAVE_CACHE
		// intent names another file.
		startSaver( saveFilename, currentCache );
	}

	private void addPendingDownload( String key ) {
		if( pendingDownloads == null ) {
			// ArraySet ignores duplicates, so adding a key twice leaves one entry.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add( key );
	}

	/**
	 * Every broadcast below goes through LocalBroadcastManager, so it reaches receivers in this
	 * process only. The status is sent as the enum constant's name.
	 */
	void broadcastStatusChanged( String key, CacheItem.CacheState status )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.STATUS_CHANGE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATUS", status.name() );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILE", key );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED and DELETED share one extra pair: the source key
	 * in FROM_URI and the local file in TO_PATH.
	 */
	private void broadcastAlreadyInCache( String fromUri, String toPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastDownloading( String fromUri, String toPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.DOWNLOADING" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDownloaded( String fromUri, String toPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDeleted( String fromUri, String toPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * LOADED and SAVED name the cache file in FILENAME, not in FILE.
	 */
	final void broadcastLoaded( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastAudioCacheSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastCancelled( String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Sends ERROR with an empty FILE and no message. Listeners get no detail from it;
	 * broadcastErrorMessage fills in both.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILE", "" );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastErrorMessage( String filename, String errorMessage ) {
		Intent intent = new Intent();
		intent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE", errorMessage );
		intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILE", filename );
		broadcastManager.sendBroadcast( intent );
	}

	final boolean isPendingDownload( String key ) {
		// Safe to call with a null key or before any download has started.
		return pendingDownloads != null && key != null && pendingDownloads.contains( key );
	}

	// Event Handlers
	// --------------

	@Override
	public IBinder onBind( Intent intent ) {

		// The binder hands in-process clients this service as an AudioCacheApi.
		return new LocalBinder<AudioCacheApi>( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast manager must exist before the receivers below are registered.
		// NetworkChecker must be initialised before startDownload asks it about the network.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		NetworkChecker.init( this );
	    notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

		// Notification channels exist only on API 26 and up. This channel must exist before any
		// download notification is shown on it: low importance, hidden on the lock screen, with no
		// badge, light or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString( R.string.audio_manager_notification_channel ),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// A fresh map replaces a null one or the shared EMPTY map, so the listener set below is
		// never attached to EMPTY.
		if( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
			currentCache = new AudioCacheMap( getDefaultCapacity(), deleteCallback );
		}

		currentCache.statusListener = statusListener;

		// Listens for FileDownloader progress and its end states.
		if( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null ) {
				broadcastManager.registerReceiver( saverReceiver, filter );
				// The service starts with no save in flight.
				savingFileName = "";
			}
		}

		if( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
				broadcastManager.registerReceiver( loaderReceiver, filter );
				// The service starts with no load in flight.
				loadingFileName = "";
			}
		}

		// Listens for AudioCacheUpdater, which records downloads whose request was tagged with a
		// cache file other than the current one.
		if( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before saveIfChanged below runs, so this instance never
		// handles the result of that last save.
		if( downloaderReceiver != null ) { // Sanity Check
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if( saverReceiver != null ) { // Sanity Check
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if( loaderReceiver != null ) { // Sanity Check
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// Save before killing service.
		saveIfChanged();

		if( currentCache != null ) {
			// Detach this service's listeners from the cache.
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// Dispatches on the action string. Unknown actions do nothing and still return
		// START_NOT_STICKY.
		String action = intent.getAction();

		if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.START" ) )
		{
			// Nothing to do.
		}
		else if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.SAVE_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
			// An empty name falls back to the current file. If both are empty, startSaver drops
			// the request.
			if( filename == null || filename.length() == 0 ) {
				if( currentFileName != null && currentFileName.length() > 0 ) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
			// without it, the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ONLY_IF_CHANGED", false );
			if( !onlyIfChanged || hasChangedSinceSave() ) {
				saveCache( filename );
			}
		}
		else if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.LOAD_CACHE" ) )
		{
			String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
			// Uses the same fallback as SAVE_CACHE. The load does not change currentFileName, so
			// LOADED adopts the result only if the name is already current.
			if( filename == null || filename.length() == 0 ) {
				if( currentFileName != null && currentFileName.length() > 0 ) {
					filename = currentFileName;
				}
			}
			startLoader( filename );
		}
		else if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.SET_ITEM" ) )
		{
			// Nothing to do.
		}
		else if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD" ) )
		{
			String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );
			// The OVERWRITE and AUTOPLAY extras both default to false. The PendingIntent is sent
			// back once the file has been downloaded.
			boolean overwrite = intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT" );
			startDownload( fromUri, overwrite, autoplay, autoplayIntent );
		}
		else if( action.equals( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE" ) )
        {
            String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );
            deleteCachedFile( fromUri );
        }

		// The system does not recreate the service after killing it unless intents are still
		// waiting.
		return START_NOT_STICKY; // Service can be closed any time after processing intent.
	}

	@Override
	public boolean onUnbind( Intent intent ) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again later.
		return true;
	}

	// -----------------
	// End Event Handlers


	// API Methods
	// -----------

	public final boolean download( String fromUri ) {
		// Plain download with no overwrite, no autoplay and no playback intent.
		return startDownload( fromUri, false, false, null );
	}

	/**
	 * Starts downloading a file into the current cache.
	 * @param fromUri The Uri of the file to be downloaded.
	 * @param overwrite If true, fromUri is downloaded even if it is already available in the cache.
	 * @param autoplay If true, audio will play automatically when download completes.
	 */
	public final boolean startDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent ) {

		// A key already pending returns true with no new request. This keeps foregroundCount from
		// counting the same key twice.
		if( isPendingDownload( fromUri ) ) {
			return true;
		}

		if( currentCache != null && fromUri != null && fromUri.length() > 0 )
		{
			// The shortcut is taken only when the map says the item is available and the file is
			// still on disk. If the file is missing, the download runs again.
			if( !overwrite && currentCache.isAvailable( fromUri ) )
			{
				String toPath = currentCache.getFilePath( fromUri );
				File file = new File( toPath );

				if( file.exists() ) {
					// No download is started, so neither the foreground counter nor the pending
					// set changes.
					currentCache.setItemState( fromUri, CacheItem.CacheState.READY );
					broadcastAlreadyInCache( fromUri, toPath );
					return true;
				}
			}

			// Not in cache or set to overwrite:
			//   download the file if the network is available.

			if( NetworkChecker.isNetworkAvailable() ) {

				// Enter the foreground before the downloader starts. This increment is balanced by
				// one decrement when the download's DOWNLOADED, CANCELLED or ERROR result is
				// handled.
				showForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
				currentCache.setItemState( fromUri, CacheItem.CacheState.QUEUED );

				// Ensure app cache directory exists
				File cacheDir = new File( currentCache.getDirectory() );
				// The result of mkdirs is not checked; it returns false when the directory already
				// exists.
				cacheDir.mkdirs();

				// Create the target path and store it in the cache item.
				String toPath = currentCache.createFilePath( fromUri );
				// The path is stored on the item first, and TO_PATH below reads it back from the
				// map. The downloader therefore writes where the map points.
				currentCache.setItemPath( fromUri, toPath );

				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH", currentCache.getFilePath( fromUri ) );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", autoplay );
				// Tags the request with the current cache file. FileDownloaderReceiver compares
				// this tag to decide between updating the live map and handing the result to
				// AudioCacheUpdater.
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUDIO_CACHE_FILENAME", currentFileName );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TIMESTAMP", System.currentTimeMillis() );
				if( autoPlayIntent != null ) {
					intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT", autoPlayIntent );
				}
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// whether the in-cache shortcut above is skipped.
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.OVERWRITE", false );
				ArrayList<String> audioCacheUnacceptableMimeTypes = new ArrayList<>();
				audioCacheUnacceptableMimeTypes.add( "text/html" );
				intent.putStringArrayListExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.UNACCEPTABLE_MIME_TYPES", audioCacheUnacceptableMimeTypes );

				startService( intent );

				// The key is marked pending only after the downloader has been started.
				addPendingDownload( fromUri );

				return true;
			}
		}

		// Returns false when there is no map, the key is empty, or the file is not on disk and
		// there is no network.
		return false;
	}

	/**
	 * Cancels a download in progress.
	 * @param fromUri The Uri of the file to be downloaded.
	 */
	public final void cancelDownload( String fromUri ) {
		// Only a QUEUED or DOWNLOADING item is cancelled. The outcome comes back as a
		// FileDownloader CANCELLED broadcast, which clears the pending entry.
		if( currentCache != null && fromUri != null && fromUri.length() > 0 ) {
			CacheItem.CacheState status = currentCache.getItemState( fromUri );
			if( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ) {
				Intent intent = new Intent( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", fromUri );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TIMESTAMP", System.currentTimeMillis() );
				intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUDIO_CACHE_FILENAME", currentFileName );
				startService( intent );
			}
		}
	}

	/**
	 * Deletes a file from local cache, if stored there, when network connection is available.
	 * @param fileName The Uri of the file to be deleted.
	 */
	public final boolean deleteCachedFile( final String fileName ) {
		// Requires a network connection and an available item. It returns true as soon as those
		// hold, before the asynchronous delete reports its outcome and even when the path is
		// empty.
		if( currentCache != null && fileName != null && fileName.length() > 0
				&& NetworkChecker.isNetworkAvailable() && currentCache.isAvailable( fileName ) ) {
			final String filePath = currentCache.getFilePath(fileName);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					//noinspection AnonymousInnerClassMayBeStatic
					FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean deleted) {
									if (deleted) {
										currentCache.setItemFlag(fileName, false);
										currentCache.setItemState(fileName, CacheItem.CacheState.READY );
										broadcastDeleted(fileName, filePath);
									} else {
										broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							}
					);
					deleteTask.execute( filePath );
				} else {
					// The file is already gone, so only the item is reset. Nothing is broadcast.
					currentCache.setItemFlag( fileName, false );
					currentCache.setItemState( fileName, CacheItem.CacheState.READY );
				}
			}
			return true;
		}
		return false;
    }

	/**
	 * Returns an item representing the passed file name.
	 * Use isAvailable to determine if the item is available for local playing.
	 * @param filename Valid filename of an audio file in cache.
	 * @return If there is no cache, a default item is returned.
	 */
	public final CacheItem getItem( String filename ) {
		// After onDestroy currentCache is null, so callers get a default item instead.
		if( currentCache != null ) {
			return currentCache.getItem(filename);
		}
		return CacheItem.createDefault();
	}

	/**
	 * This and the setters below do nothing once currentCache is null.
	 */
	public final void setItemInt( String filename, int value ) {
		if( currentCache != null ) {
			currentCache.setItemInt( filename, value );
		}
	}

	public final void setItemIntState( String filename, int value, CacheItem.CacheState state ) {
		if( currentCache != null ) {
			currentCache.setItemIntState( filename, value, state );
		}
	}

	public final void setItemFlag( String filename, boolean flagged ) {
		if( currentCache != null ) {
			currentCache.setItemFlag( filename, flagged );
		}
	}

	public final void setItemState( String filename, CacheItem.CacheState state ) {
		if( currentCache != null ) {
			currentCache.setItemState( filename, state );
		}
	}

	/**
	 * Returns true if the current cache has an item for the file.
	 */
	public final boolean hasItem( String filename ) {
		if( currentCache != null ) {
			return currentCache.hasItem( filename );
		}
		return false;
	}

	public final boolean isAvailable( String filename ) {
		if( currentCache != null ) {
			return currentCache.isAvailable( filename );
		}
		return false;
	}

	/**
	 * Returns path the file is stored in the local file system cache.
	 */
	public final String getFilePath( String key ) {
		// Returns an empty string, not null, when there is no map.
		if( currentCache != null ) {
			return currentCache.getFilePath( key );
		}
		return "";
	}

	public final String getCacheDirectory() {
		if( currentCache != null ) {
			return currentCache.getDirectory();
		}
		return "";
	}

	public final String getItemName( String key ) {
		if( currentCache != null ) {
			return currentCache.getItemName( key );
		}
		return "";
	}

	public final void mergeAndDelete( String deleteFilename ) {
	    // Names already flagged by markNotFound are skipped, so a merged or missing file is not
	    // loaded again.
	    if( deleteFilename.length() <= 0 || isMarkedNotFound( this, deleteFilename ) ) {
	        return;
        }
        if( deleteFilename.equals( currentFileName ) ) { // Zero comparison safe on null
            return; // Don't delete current; nothing to merge
        }

        // Starts the loader with MERGE_AND_DELETE set and does not touch loadingFileName, so this
        // load neither blocks nor is blocked by a normal load. The LOADED branch for merges
        // finishes the work.
        Intent intent = new Intent( this, AudioCacheLoader.class );
        intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME", deleteFilename );
        intent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.MERGE_AND_DELETE", true );
        startService( intent );
	}
	// End API Methods
	// ---------------

	public final void switchCurrentFile( String filename )
	{
		// An empty name is ignored and the current name is a no-op. With no current name yet, the
		// map is adopted with a merge so items set before any file was chosen are kept. Otherwise
		// the current map is saved first, then the switch runs without a merge. Example: going
		// from "a" to "b" starts the saver for "a", then adopts "b" if registered or loads it.
		if( filename.length() <= 0 ) {
			return;
		}
		if( currentCache != null ) {
			if( filename.equals( currentFileName ) ) { // Zero comparison safe on null
				return;
			}
			if( currentFileName == null || currentFileName.length() <= 0 ) {
				switchToFile( filename, true );
				return;
			}
			saveCurrent();
		}
		// Also reached when currentCache is null, which skips the save.
		switchToFile( filename, false );
	}

	/**
	 * Handles loader results for both normal loads and merge-and-delete loads. The loader echoes
	 * MERGE_AND_DELETE back so the two can be told apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				if( filename != null && filename.length() > 0 ) {
					boolean loadOnly = !intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.MERGE_AND_DELETE", false );
					if( loadOnly ) {
						// A LOADED for a name that is no longer current is ignored, and its map
						// stays registered.
						if (filename.equals(currentFileName)) {
                            // If a map other than the placeholder is now registered under this
                            // name, the placeholder's items are merged into it and it becomes
                            // current.
                            switchToFile(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marks the merged result unsaved so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    } else {
					    // Load and delete --
                        boolean didDelete = false;

                        // Only merge a file other than the current one.
                        if( filename != null && filename.length() > 0 && !filename.equals( currentFileName ) ) {
                            AudioCacheMap cache = getCache( filename );
                            if( cache != null ) {
                                // Point changes to current callbacks
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;

                                // Merge with the current map and switch to it
                                if( cache != currentCache && currentCache != null ) {
                                    cache.merge( currentCache );
                                }
                                currentCache = cache;

                                registerCache( currentFileName, currentCache );

                                // Delete the merged file.
                                File file = getFileStreamPath( filename );
                                String fullPath = file.getAbsolutePath();
                                if( file.exists() ) {
                                    //noinspection AnonymousInnerClassMayBeStatic
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                }
                                            }
                                    );
                                    deleteTask.execute( fullPath );
                                }

                                // Flagging the name makes later mergeAndDelete calls for it return
                                // early.
                                markNotFound( AudioCacheService.this, filename );

                                if( filename != null && filename.length() > 0 && cachesByName != null ) {
                                    // Drops the other file's name from the registry; the map stays
                                    // registered under the current name.
                                    cachesByName.remove( filename );
                                }

                                didDelete = true;
                            }
                        }

                        // LOADED is re-broadcast only when a merge happened. If no map was
                        // registered under the name, nothing is broadcast.
                        if( didDelete ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                        }
                    }
                }
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				// Only the load in flight is acted on.
				if( filename != null && filename.equals( loadingFileName ) ) {
					broadcastCancelled( filename );
					loadingFileName = "";
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				boolean loadOnly = !intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.MERGE_AND_DELETE", false );
				// For a normal load this reports ERROR and frees the guard. For a merge-and-delete
				// it flags the name so it is not tried again.
				if( loadOnly ) {
					if( filename != null && filename.equals( loadingFileName ) ) {
						broadcastError();
						loadingFileName = "";
					}
				} else {	// delete only
					markNotFound( AudioCacheService.this, filename );
				}

			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				boolean loadOnly = !intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.MERGE_AND_DELETE", false );
				// Errors from merge-and-delete loads are not reported.
				if( loadOnly && filename != null && filename.equals( loadingFileName ) ) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				// Only the save in flight is acted on. Saved, cancelled and error all clear
				// savingFileName and start any load queued behind the save. Only SAVED advances
				// lastSaveTime, to the time the save started.
				if( filename != null && filename.equals(savingFileName) ) {
					// Example: a save starts at 5000, an item changes at 5100, and SAVED arrives
					// at 5300. lastSaveTime becomes 5000, which is below 5100, so the map still
					// counts as changed.
					lastSaveTime = savingStartTime;
					broadcastAudioCacheSaved( filename );
					savingFileName = "";
					if( queuedFileName != null && queuedFileName.length() > 0 ) {
						startLoader( queuedFileName );
						queuedFileName = "";
					}
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName ) ) {
					broadcastCancelled( filename );
					savingFileName = "";
					if( queuedFileName != null && queuedFileName.length() > 0 ) {
						startLoader( queuedFileName );
						queuedFileName = "";
					}
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName ) ) {
					broadcastError();
					savingFileName = "";
					if( queuedFileName != null && queuedFileName.length() > 0 ) {
						startLoader( queuedFileName );
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads tagged with a cache file other than the
	 * current one, and closes the pending and foreground bookkeeping for them.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
				String key = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					String path = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PATH" );
					boolean playback = intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false );
					// The playback intent is sent only when AUTOPLAY is set and the intent is
					// present.
					if( playback ) {
						PendingIntent playbackIntent = intent.getParcelableExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT" );
						if( playbackIntent != null ) {
							try {
								playbackIntent.send();
							}
							catch( PendingIntent.CanceledException e ) {
								// Cancelled before playing back
							}
						}
					}
					// A pending key is removed and ends one foreground slot. A key that is not
					// pending only gets the DOWNLOADED broadcast.
					if( isPendingDownload( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded( key, path );

						// Leave the foreground when no downloads are left.
						foregroundCount--;
						// Clamping keeps the counter at 0 when more ends arrive than foreground
						// starts. That can happen because a DOWNLOADING broadcast adds a key to
						// pendingDownloads without incrementing the counter. Example: count 1 and
						// two ends gives 0, then -1 clamped to 0.
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							// Saving comes before leaving the foreground. stopForeground(true)
							// also removes the notification.
							saveIfChanged();
							stopForeground( true );
						}

					} else {
						broadcastDownloaded( key, path );
					}
				}
			}
			else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
				String key = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					// Only a pending key releases a foreground slot; cancels for other keys are
					// ignored.
					if( isPendingDownload( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
				String key = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.KEY" );
				if( key != null && key.length() > 0 ) {
					// Handled like a cancel: a pending key releases its foreground slot.
					if( isPendingDownload( key ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. Each result updates the current map when it belongs to the
	 * current cache file or names a key that map already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUDIO_CACHE_FILENAME" );
			// True when the download was requested while this cache file was current.
			boolean isCurrent = filename != null && filename.equals( currentFileName );

			if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );

				// Check if URL exists in cache
				if( fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem( fromUri )) ) {

					String toPath = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH" );

					currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);

					// The key is also marked pending here, so a later end broadcast for it closes
					// it. Re-adding a key already pending leaves the set unchanged.
					addPendingDownload( fromUri );

					broadcastDownloading( fromUri, toPath );
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );

				// Check if URL exists in cache
				if( fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem( fromUri )) ) {
					String toPath = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH" );
					// The item's flag is set and its state becomes DOWNLOADED.
					currentCache.setItemFlag(fromUri, true );
					currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED );

					boolean playback = intent.getBooleanExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false );
					if( playback ) {
						PendingIntent playbackIntent = intent.getParcelableExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT" );
						if( playbackIntent != null ) {
							try {
								playbackIntent.send();
							}
							catch( PendingIntent.CanceledException e ) {
								// Cancelled before playing back
							}
						}
					}

					// Computed before the removal below, which would otherwise make
					// isPendingDownload false.
					boolean removePending = isCurrent || isPendingDownload( fromUri );

					if( pendingDownloads != null ) {
						pendingDownloads.remove( fromUri );
						if( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded( fromUri, toPath );

					if( removePending ) {
						foregroundCount--;
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}

				// A download tagged for another cache file is forwarded to AudioCacheUpdater, with
				// all original extras plus the cache name, KEY and PATH. Its SAVED, CANCELLED or
				// ERROR result returns through AudioCacheUpdaterReceiver. This forwarding happens
				// even when the block above also updated the current map.
				if( !isCurrent ) {
					String toPath = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH" );
					// Update the cache file the download belongs to.
					if( filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() ) {
						Intent updateIntent = new Intent( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
						if( intent != null ) {
		                    updateIntent.putExtras( intent.getExtras() );
                        }
						updateIntent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUDIO_CACHE_FILENAME", filename );
						updateIntent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.KEY", fromUri );
						updateIntent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PATH", toPath );
						// Started as a foreground service, so on API 26 and up the updater must
						// call startForeground.
						ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
					}
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );

				// Check if URL exists in cache
				if( fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem( fromUri )) ) {

					long bytesRead = intent.getLongExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PROGRESS_BYTES", 0 );
					long totalBytes = intent.getLongExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TOTAL_BYTES", 0 );
					String toPath = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TO_PATH" );

					// Show the file name and progress in the notification.
					String fileName = "";
					// Takes the text after the last '/' or, if there is none, the last '\'.
					// Example: "/data/cache/abc.mp3" gives "abc.mp3"; a path with no separator is
					// used whole.
					if( toPath != null ) {
						int slashPos = toPath.lastIndexOf( '/' );
						if( slashPos < 0 ) {
							slashPos = toPath.lastIndexOf( '\\' );
						}
						if( slashPos >= 0 ) {
							fileName = toPath.substring( slashPos + 1 );
						} else {
							fileName = toPath;
						}
					}
					// Progress is the bytes read against the total. Values above Integer.MAX_VALUE
					// wrap when cast to int.
					Notification note = getNotificationBuilder().setContentText( fileName ).setProgress( (int)totalBytes, (int)bytesRead, false ).build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, note);
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );
				// Check if URL exists in cache
				if( fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem( fromUri )) ) {
					// The item becomes CANCELLED. If it was current or pending, it releases its
					// foreground slot like the other end states.
					currentCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED );
					if( isCurrent || isPendingDownload( fromUri ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( fromUri );
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} else if( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI" );
				// Check if URL exists in cache
				if( fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem( fromUri )) ) {
					currentCache.setItemState(fromUri, CacheItem.CacheState.ERROR);
					// The ERROR_MESSAGE text is re-sent in the FILE extra of the AudioCache ERROR
					// broadcast. When it is empty, the generic error with an empty FILE is sent
					// instead.
					String filePath = intent.getStringExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE" );
					if( filePath != null && filePath.length() > 0 ) {
						Intent errorIntent = new Intent();
						errorIntent.setAction( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.broadcast.ERROR" );
						errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
						errorIntent.putExtra( "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FILE", filePath );
						broadcastManager.sendBroadcast( errorIntent );
					} else {
						broadcastError();
					}
					// A failed download ends its pending entry and foreground slot, the same way a
					// cancel does.
					if( isCurrent || isPendingDownload( fromUri ) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( fromUri );
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

}
