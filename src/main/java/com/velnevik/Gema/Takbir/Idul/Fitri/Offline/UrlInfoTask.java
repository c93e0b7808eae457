/*
 * Reads one URL's tags on a background thread and gives them to the listener on the main thread,
 * or null on failure.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the network.
 */
public class UrlInfoTask extends InfoAsyncTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and it is opened with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on every path, so the retriever is always released.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
