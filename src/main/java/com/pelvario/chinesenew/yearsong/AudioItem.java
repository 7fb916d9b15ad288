/*
 * Describes one playlist track: its uri, display text, tags and a TrackType, with helpers that
 * classify the uri and compare tracks. Two items count as the same track only when they have equal
 * non-null uris. The item is passed between components as a Parcelable written field by field,
 * with the type sent as its enum name.
 */
package com.pelvario.chinesenew.yearsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The type comes from the track_types array, whose tokens are the lowercase
 * TrackType names.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Every field is null, so isRemote is false and isSameTrack never matches another item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** The file lives in assets/<folder>/. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that may be cached; live streams are not. */
    public boolean isDownloadable() {
        return isRemote() && type != TrackType.STREAM;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // A null own uri never matches, even against another null uri, so two empty() items are
        // not the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first argument returns false before any method is called on it.
        return a != null && a.isSameTrack(b);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Stored as the enum name so createFromParcel can restore it with valueOf; a null type is
        // written as a null string.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order must match writeToParcel: uri, title and description first, then
            // artist, album, year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
