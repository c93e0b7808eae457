/*
 * Static checks used around the audio cache. The network check needs init to have stored a
 * context, and it answers false until then.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache may use the network and its files. The app's components hand it their
 * context with init.
 */
public class NetworkChecker {
    private static Context context;

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an activity.
        NetworkChecker.context = context.getApplicationContext();
    }

    /** A data connection is up. */
    static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Cached files can be used: the cache directory is there or can be made. */
    static boolean isCacheEnabled() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // mkdirs also makes any missing parent directories, and it returns false when it could not
        // make them.
        return directory.isDirectory() || directory.mkdirs();
    }

    /** Queued downloads may go on. */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
