/*
 * Applies one download result in four steps: find the registered map for AUDIO_CACHE_FILENAME, or
 * else load the file, or else start an empty map; set the item's path, flag and state; save; and
 * answer by local broadcast. When the map is registered, the change also shows in memory and
 * reaches its status listener. The AUTOPLAY extras are passed through on SAVED only.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY gets
 * the file PATH and is flagged DOWNLOADED, and the file is saved. It is started as a foreground
 * service and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The broadcast starts as ERROR, and its action is switched only once save has returned,
        // so any IOException on the way leaves ERROR.
        Intent broadcast = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map made here is not registered with AudioCacheService, so its change persists
                // only through the save below.
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The state is set last because setItemState notifies the listener, which then sees
            // the path and flag already in place.
            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            broadcast.setAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects the putExtra overload that takes a Parcelable; a missing extra is
            // passed on as null.
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        catch (IOException e) {
            // answered with ERROR
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added for both outcomes so the receiver can match either answer to its item.
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
