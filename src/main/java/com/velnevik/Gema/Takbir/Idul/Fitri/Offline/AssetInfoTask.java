/*
 * Reads the artist, album and year tags from one asset descriptor with MediaMetadataRetriever and
 * hands the result to the listener given at construction. doInBackground always releases the
 * retriever and closes the descriptor, and passes null to onPostExecute when reading fails.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, then closes the file.
 */
public class AssetInfoTask extends InfoAsyncTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the start offset and length keep reading to the asset's own
            // bytes within the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        }
        catch (RuntimeException e) {
            // A RuntimeException, such as setDataSource rejecting the data, yields null, which the
            // listener receives as no info.
            return null;
        }
        finally {
            // Runs on both paths after read has finished, so the retriever and descriptor are
            // freed even when null is returned.
            release(retriever);
            try {
                files[0].close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a missing tag, so any of these three fields can be null
        // even when info itself is not.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // already released
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
