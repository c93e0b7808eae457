/*
 * An AudioItem is a plain mutable track record that moves between components as a Parcelable.
 * source decides how it is reached: an asset is opened from the app's assets, anything else over
 * the network, and only a REMOTE file counts as cacheable. Two items match only by url and source,
 * never by title or tags.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset file name (relative to the playlist's folder) or a
 * network URL, as its source says.
 */
public class AudioItem implements Parcelable {
    /** The track type tokens of the _track_types arrays. */
    public enum TrackType {
        /**
         * These tokens are matched by parse; the enum name() is what goes into parcels.
         */
        ASSET("asset"), REMOTE("remote"), LIVE("live");

        final String token;

        TrackType(String token) {
            this.token = token;
        }

        /** An unknown or missing token is an asset. */
        static TrackType parse(String token) {
            for (TrackType type : values()) {
                // The token is trimmed and compared case-insensitively, so " Remote " gives
                // REMOTE; null becomes "", which matches nothing and falls through to ASSET.
                if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * Its url is null, so isSameAs returns false for it against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    /**
     * Album, artist and year start empty, and the constructor does not set them.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType source;

    AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first item matches nothing; a null second item is rejected by isSameAs.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Reached over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return source != TrackType.ASSET;
    }

    /** A remote file, which can be downloaded; a live stream cannot. */
    public boolean isCacheable() {
        return source == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the write order in writeToParcel exactly. source is passed as
            // null here and set from its name four reads later.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws if the parcel holds a name that is not a TrackType constant.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
