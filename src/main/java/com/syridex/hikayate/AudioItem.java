package com.syridex.hikayate;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
    /** Title shown in the list; may be null. */
    String title;
    /** Longer text shown in the track info dialog; may be null. */
    String description;
    /** Performer, from the track's metadata; may be null. */
    String artist;
    /** Album, from the track's metadata; may be null. */
    String album;
    /** Year, from the track's metadata; may be null. */
    String year;
    /**
     * Where the audio is: for ASSET the file name inside the playlist's audio folder, for FILE an
     * absolute path, for REMOTE and LIVE_STREAM an http URL. Null only for empty().
     */
    String uri;
    /** Kind of source; never null. */
    TrackType trackType;

    /**
     * @param trackType null is taken as FILE.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = (trackType != null) ? trackType : TrackType.FILE;
    }

    /**
     * @return an item with no uri, standing for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /** True when the audio is a file in the app's assets. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true when the audio comes from a server (a story or a live stream).
     */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * @return true when the audio can be downloaded into the cache: remote stories only.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Null-safe equals: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Trims the uri and decodes its %-escapes, so the encoded and plain forms of one address
     * compare equal.
     *
     * @return null for null, otherwise the normalized uri.
     */
    public static String normalizeUri(String uri) {
        return (uri != null) ? Uri.decode(uri.trim()) : null;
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
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, trackType });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
