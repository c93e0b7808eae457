/*
 * A task calls this once with its result, so implementations must accept null.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * Gets the tags that AssetInfoTask or UrlInfoTask read, on the main thread; null when the file
 * could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
