/*
 * Holds a playlist's descriptive String fields, its tracks and a cursor, plus two nested helpers
 * that make and keep a playlist. PlaylistExpander gathers tracks from arrays, and build copies
 * them, with the fields and modes, into a plain Playlist. PlaylistLoader writes a Playlist as JSON
 * to a private file and reads it back. Both copies find the String fields by reflection, so a new
 * public String field is carried without further code. The cursor moves through playOrder, which
 * is either the display order or the last shuffle.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor. getItem and size keep the display order; while
 * shuffleMode is SHUFFLE, advance and previous follow the order made by the last shuffle().
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistMode { AUTOMATIC }

    /**
     * MANUAL moves on whatever the repeat mode; AUTOMATIC is the end of a track, which ONE_TRACK
     * repeats.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * This is static and shared by every playlist's shuffle, so replacing it in isEnabled affects
     * the next shuffle of all of them.
     */
    private static Random random = new Random();

    /** Every public String field is copied by build() and kept in the saved file. */
    public String id;
    public String key;
    public String className;
    /** Asset folder of the asset tracks. */
    public String folder = "audio";
    public String title, name, description, copyright, author, artwork, category, source, version;
    public String baseDate, imageUrl, thumbnailUrl, purchaseUrl, annotation, image, creator, info;
    public String artist, track, album, cover, shoutcastUrl, mediaUrl, dataUrl, playlistUrl, link;

    public PlaylistMode mode = PlaylistMode.AUTOMATIC;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Holds the tracks in display order. It is package-visible so the nested expander and loader
     * can fill it directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds indices into items in play order. It is used only while its size still equals the
     * number of items.
     */
    private List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track, and setCurrentIndex stores only -1 or a valid index.
     */
    private volatile int currentIndex = -1;

    /**
     * A new random order for the next shuffle() calls. Returns true.
     */
    static boolean isEnabled() {
        random = new Random();
        return true;
    }

    /**
     * True when a track type token needs the playlist manager: anything but an asset is reached
     * over the network, so the list is built off the main thread and kept in a file.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Pairs are read only while both arrays have an entry, so a track beyond the shorter array
        // is not checked, and an empty array gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, including -1, clears the cursor instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so an unset cursor matches no row.
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Returns the first track that isSameAs the given one, or -1 if none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing and gives -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), possibly another copy of it. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        // The id and the length are checked first, then the tracks pair by pair in display order.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order; the display order stays. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Example: with three items the order may become [2, 0, 1]. items is not reordered, so
        // getItem(0) is still the first track in display order.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The shuffle is used only in SHUFFLE mode and only while it covers every item. Before the
     * first shuffle(), or after tracks are added or removed without a new one, the sequential
     * order 0..n-1 is used.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order. Past the end it wraps unless repeat is
     * OFF, and then it stays and returns false. AUTOMATIC with ONE_TRACK stays on the track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so the cursor then lands on the first track
        // of the play order. Example: with order [0, 1, 2] and current 2, position 3 is past the
        // end, so OFF returns false and the other modes go to position 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor back in play order; before the first track it wraps unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and the position is -2, so the cursor goes to
        // the last track even when repeat is OFF. From the first track, OFF stays put and returns
        // false.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF && currentIndex != -1) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    private static void copyFields(Playlist from, Playlist to) {
        // getFields lists public fields only, and only the String instance fields among them are
        // copied. mode, repeatMode, shuffleMode and playerState are not Strings, so build sets the
        // first three by hand.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                try {
                    field.set(to, field.get(from));
                }
                catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Builds a Playlist from the four track arrays. Activities build one on the main thread with
     * withTracks; the playlist managers build one on their worker thread with addTracks, and may
     * cancel it from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * These flags are volatile because cancel and the state queries may run on a thread other
         * than the one building.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        /**
         * The context is not used; tracks come in through withTracks or addTracks.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // A cancel stops adding at the next track. A missing title or description becomes an
            // empty string, and a missing type passes null to TrackType.parse.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /** Null when cancelled. A playlist without its own id takes the key as id. */
        public Playlist build() {
            running = true;
            try {
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist();
                copyFields(this, playlist);
                if (playlist.id == null) {
                    playlist.id = key;
                }
                playlist.mode = mode;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The new list holds the same AudioItem objects rather than copies, and its cursor
                // starts at -1.
                playlist.items.addAll(items);
                // A shuffled playlist gets its play order at once, so advance follows the shuffle
                // from the first track.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            }
            finally {
                // running is cleared and done is set in every case, even when cancelled, so
                // isPending is false from then on.
                running = false;
                done = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only for an expander on which neither addTracks nor build has run and cancel
            // has not been called.
            return !running && !done && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files. The file keeps the time it was
     * saved; load reads it into timestamp before getPlaylist builds the list.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoadState state = LoadState.IDLE;
        /** Save time of the loaded file, in ms. */
        public long timestamp;
        /**
         * save needs this. The no-argument constructor leaves it null, which suits reading only.
         */
        private final Playlist playlist;
        /**
         * A completed load sets this and getPlaylist reads it, so load must reach DONE before
         * getPlaylist is called.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The state is checked after each read, so a cancel allows at most one more read,
                // and the bytes from that read are not kept.
                while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            // A cancelled read keeps the CANCELLED state and leaves json and timestamp as they
            // were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                JSONObject fields = json.getJSONObject("fields");
                for (Field field : Playlist.class.getFields()) {
                    if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                        // A field missing from the file is set to null. save leaves out null
                        // fields, because JSONObject.put with a null value removes the key, so
                        // nulls come back as nulls.
                        field.set(loaded, fields.has(field.getName()) ? fields.getString(field.getName()) : null);
                    }
                }
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // url, title, description and source must be present, while album, artist and
                    // year default to an empty string. The modes and the cursor are not stored, so
                    // they come back as their defaults.
                    AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.parse(track.getString("source")));
                    item.album = track.optString("album", "");
                    item.artist = track.optString("artist", "");
                    item.year = track.optString("year", "");
                    loaded.items.add(item);
                }
                return loaded;
            }
            catch (JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONObject fields = new JSONObject();
                for (Field field : Playlist.class.getFields()) {
                    if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                        fields.put(field.getName(), field.get(playlist));
                    }
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.token)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The save time is written with the data and load reads it into timestamp, so a
                // caller can judge the file's age.
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("fields", fields).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = LoadState.DONE;
            }
            catch (JSONException | IllegalAccessException e) {
                // Both failures set FAILED and are rethrown as IOException, so callers handle one
                // exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
