/*
 * Holds one playlist track and says, from its TrackType, how it is played and whether it can be
 * cached. Two items count as the same track when their uri strings are equal, whatever their other
 * fields hold. Items are parcelled field by field, with the type written by name.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the asset file name (relative to the playlist's folder) or
 * the address of a remote file or live stream; it is also the track's key in the audio cache.
 * Album, artist and year are filled in when the playlist manager expands the list.
 */
public class AudioItem implements Parcelable {

    /** The values of the screens' track_types arrays, written in lower case there. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            // Trims and upper-cases with Locale.US, so a locale such as Turkish cannot change the
            // letters; " live_stream " parses to LIVE_STREAM, and an unknown word throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    final String uri;
    final String title;
    final String description;
    final TrackType type;
    /**
     * Not final: these are set after construction and carried through the parcel.
     */
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Its empty uri matches no real track, so it marks no row as current. */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and live streams are played from their address. */
    boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache; live streams never end. */
    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Compares uri only; a null other is never a match.
     */
    boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    /**
     * A null first item never matches, so areSame(null, null) is false.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name and read back with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which keeps the reads in write order:
            // uri, title, description, then type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
