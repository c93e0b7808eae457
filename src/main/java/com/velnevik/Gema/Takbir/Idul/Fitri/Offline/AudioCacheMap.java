/*
 * Keeps one CacheItem per key in an access-ordered LinkedHashMap, so the eldest entry is always
 * the least recently read or created. Setters create missing items through item(), which then
 * trims the map to capacity, deleting dropped items' files and reporting them to the delete
 * callback. State changes also go to the status listener. load and save move the whole map to and
 * from a JSON object keyed by URL.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by track URL. Past its capacity the least recently used item is dropped and
 * its file deleted. The files live in the audio_cache folder of the app's cache directory, which
 * Android gives as java.io.tmpdir.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String filename, String fullPath, boolean success);
    }

    /**
     * With capacity 0, trim removes each item as soon as it is added, so EMPTY never holds an item
     * and its setters change only a detached CacheItem.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true turns on access order: every get, including those in getFilePath,
     * isAvailable and getItem, moves the entry to the end. containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file in the cache directory for the key, named from the key's hash and extension. */
    String createFilePath(String key) {
        // Example: for ".../music/song.mp3" the dot comes after the last slash and 4 characters
        // remain, so the name is the hex hash plus ".mp3". For ".../a.b/track" the dot comes
        // before the last slash, so no extension is added.
        String name = Integer.toHexString(key.hashCode());
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
            name += key.substring(dot);
        }
        // Only a path is built; no file is created here.
        return new File(getDirectory(), name).getPath();
    }

    /** The file of the item with this key, or of the cache file of this name; "" for none. */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // With no item, the key itself is taken as a file name in the cache directory.
        String name = item != null ? item.fileName : key;
        return (name == null || name.length() == 0) ? "" : new File(getDirectory(), name).getPath();
    }

    synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called after the lock is released, so its code never runs while this map's
     * monitor is held.
     */
    void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // item() creates a missing entry, which may trim older ones.
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setItemFlag(String key, boolean flagged) {
        item(key).flagged = flagged;
    }

    synchronized void setItemInt(String key, int value) {
        item(key).value = value;
    }

    /**
     * These are two separately locked steps, so another thread can read the new value while the
     * old state is still set.
     */
    void setItemIntState(String key, int value, CacheItem.CacheState state) {
        setItemInt(key, value);
        setItemState(key, state);
    }

    synchronized void setItemPath(String key, String path) {
        // Only the last path segment is kept; getFilePath and trim rebuild the path under
        // getDirectory().
        item(key).fileName = new File(path).getName();
    }

    /** Adds the other map's items that this one does not have. */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map and then the other. The same CacheItem objects are put here, so both maps
        // share them afterwards.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Added keys go to the end of the access order, so this map's own least-used items are
        // trimmed first. Example: capacity 3, this map holds A and B, the other C and D; the order
        // becomes A, B, C, D and A is dropped.
        trim();
    }

    /**
     * The caller must hold this map's lock, as every caller here does. For a capacity of at least
     * 1 the new item is newest, so trim never removes it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // hasNext guards the loop when capacity is negative and the map is already empty.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Items without a file name are dropped silently, with no delete and no callback.
            if (entry.getValue().fileName.length() > 0) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    // The first argument is the item's key, its URL, not its file name.
                    deleteCallback.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Reads the cache file of this name from the app's private files. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map gets no delete callback, so items trimmed while loading lose their files without
        // any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // valueOf throws IllegalArgumentException for an unknown state name; missing or
                // mistyped fields throw JSONException. Both are rethrown below as IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.flagged = entry.getBoolean("flagged");
                item.fileName = entry.getString("fileName");
                item.value = entry.getInt("value");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        finally {
            // The stream is closed on both success and failure.
            in.close();
        }
        return map;
    }

    /** Writes this map to the cache file of this name in the app's private files. */
    synchronized void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Iterating the entry set does not reorder an access-ordered map, so entries are
            // written from least to most recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("flagged", item.flagged).put("fileName", item.fileName).put("value", item.value));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
