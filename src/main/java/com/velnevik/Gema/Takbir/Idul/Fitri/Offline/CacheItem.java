/*
 * A plain mutable record that AudioCacheMap keeps per key and saves field by field; getItem
 * returns a fresh default for unknown keys.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * What the audio cache knows of one track URL: its state, whether its file is cached, the name
 * of that file in the cache directory, and one stored int.
 */
public class CacheItem {
    /**
     * Saved by name(), so renaming a constant makes files that hold the old name fail to load.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public String fileName = "";
    public int value;

    static CacheItem createDefault() {
        return new CacheItem();
    }
}
