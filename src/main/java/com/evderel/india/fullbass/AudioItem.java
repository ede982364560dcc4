package com.evderel.india.fullbass;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset (a plain file name), a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** What the track-types array says of a track. */
    public enum Type {
        AUDIO, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        static Type of(String name) {
            return "live".equalsIgnoreCase(name) ? LIVE : AUDIO;
        }
    }

    String title = "";
    String description = "";
    String url = "";
    String artist = "";
    String album = "";
    String year = "";
    Type type = Type.AUDIO;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    /** Bundled with the app: no scheme, so it names a file in the playlist's asset folder. */
    boolean isLocal() {
        return url != null && !url.contains("://");
    }

    boolean isStream() {
        return type.isLive();
    }

    boolean isDownloadable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Two items are one track when their normalized URLs agree, ignoring case. */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /** Drops surrounding blanks and a trailing slash. */
    static String normalizeUrl(String url) {
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
