/*
 * Runs on IntentService's single worker thread, one intent at a time. The FILENAME extra names the
 * file, and the answer is a local broadcast whose action ends in the result word. The
 * MERGE_AND_DELETE flag is only copied through for the receiver to act on.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers it with AudioCacheService under
 * its name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A null name never reaches getFileStreamPath, and a missing file answers FILE_NOT_FOUND
        // without touching the registry.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            }
            catch (IOException e) {
                // AudioCacheMap.load wraps malformed JSON and unknown state names in IOException
                // too, so any of these answers ERROR and nothing is registered.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
