package com.cydevia.lagudadali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the playlist's asset folder, a remote audio file or a
 * live stream. The uri is the asset's name, or the address of a remote item.
 */
public class AudioItem implements Parcelable {

    /** The values of R.array.Audio499874_track_types. */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        type = builder.type;
    }

    /** An item with no uri or title; callers compare it by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for anything that is fetched over the network: remote files and live streams. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote item has an address that means something to somebody else. */
    public boolean isShareable() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    /** True when both are null, or both are equal items. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.equals(b));
    }

    /** Trims the uri and drops trailing slashes, so two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        if (uri == null) { return ""; }
        String path = uri.trim();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof AudioItem)) { return false; }
        AudioItem other = (AudioItem)obj;
        return equal(uri, other.uri) && equal(title, other.title) && equal(description, other.description)
                && type == other.type && equal(album, other.album) && equal(artist, other.artist)
                && equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return (title != null) ? title : uri;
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            builder.type = TrackType.valueOf(in.readString());
            AudioItem item = builder.build();
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type = TrackType.ASSET;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
