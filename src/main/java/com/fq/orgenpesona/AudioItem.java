package com.fq.orgenpesona;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Two items are equal when every field is equal, so an item rebuilt from
 * the saved playlist file equals the one it was saved from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, parsed from the track-types resource array: "asset" (a file packed
     * in the app's assets, under the playlist folder), "url" (a file on the web) and "stream" (a
     * live stream, which has no end and cannot be downloaded).
     */
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a track-types array value; anything other than "url" or "stream" is an asset. */
        public static TrackType parse(String value) {
            if ("stream".equalsIgnoreCase(value)) {
                return LIVE_STREAM;
            }
            if ("url".equalsIgnoreCase(value)) {
                return URL;
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
        this.uri = in.readString();
        String type = in.readString();
        this.trackType = type == null ? null : TrackType.valueOf(type);
    }

    /** An item with no fields set: it matches no row of a playlist. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Whether a and b are the same track: both null, or equal. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Trims and decodes a URI so that "a%20b.mp3" and "a b.mp3 " compare alike. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        return Uri.decode(uri.trim());
    }

    public boolean hasWebUri() {
        if (this.uri == null) {
            return false;
        }
        String lower = this.uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only tracks on the web can be downloaded into the cache. */
    public boolean isDownloadable() {
        return hasWebUri();
    }

    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(this.title, other.title)
            && ObjectUtils.equal(this.description, other.description)
            && ObjectUtils.equal(this.album, other.album)
            && ObjectUtils.equal(this.artist, other.artist)
            && ObjectUtils.equal(this.year, other.year)
            && ObjectUtils.equal(this.uri, other.uri)
            && this.trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
            this.title, this.description, this.album, this.artist, this.year, this.uri,
            this.trackType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        dest.writeString(this.uri);
        dest.writeString(this.trackType == null ? null : this.trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
