package com.mivorio.dev546104.app972790;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track lives; the track-types arrays name it case-insensitively ("asset", "remote", "stream"). */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        /** True for a live stream, which has no end and is never cached. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track-types array entry. */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

    /** Asset path (below the playlist folder) or URL. */
    public final String uri;
    /** Track title. */
    public final String title;
    /** Track description. */
    public final String description;
    /** Album, or null. */
    public final String album;
    /** Artist, or null. */
    public final String artist;
    /** Year, or null. */
    public final String year;
    /** Asset, remote file or live stream. */
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, String album, String artist, String year,
            TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.trackType = trackType;
    }

    /** An empty item that matches no playlist track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a.isSameAs(b). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** True when other is the same track: same uri, title and type, even as another object. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    /** True for a file packed in the app's assets. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True for a remote file, which the cache service can download. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** True when the uri is a web address worth sharing (remote file or stream). */
    public boolean isWebLink() {
        return trackType != TrackType.ASSET;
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
