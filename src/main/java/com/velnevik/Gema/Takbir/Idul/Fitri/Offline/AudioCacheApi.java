/*
 * Declares the callback through which AudioCacheMap.setItemState reports each new item state.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
