/*
 * Describes one playable entry of a playlist and carries it between components as a Parcelable.
 * Its Type decides how the player opens it and whether the audio cache may download it. Identity
 * for playback goes by URL alone, while equals and hashCode compare every descriptive field; the
 * two runtime flags are set by AudioService and are neither compared nor parcelled.
 */
package com.mivorio.dev603083.app835271;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** One episode or track of a playlist. */
public class AudioItem implements Parcelable {
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String pubDate;
    /**
     * An item built without a type is treated as a remote file.
     */
    public Type type = Type.REMOTE;
    public int durationSeconds;
    /** Set by the player for the episode it holds. */
    transient boolean playingNow;
    /**
     * Like playingNow, it is left out of fields() and the parcel, so it neither affects equality
     * nor survives parcelling.
     */
    transient boolean pausedNow;

    public enum Type {
        /** An RSS feed, replaced by its episodes when the playlist is expanded. */
        PODCAST,
        REMOTE,
        LIVE_STREAM,
        ASSET,
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Sets only URL, title, description and type; album, artist, date and duration keep their
     * defaults.
     */
    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type = Type.REMOTE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        // PODCAST counts as remote, as its URL is a feed on the network.
        return type == Type.REMOTE || type == Type.LIVE_STREAM || type == Type.PODCAST;
    }

    public boolean isStream() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** A remote file that may be downloaded. */
    public boolean isCacheable() {
        // LIVE_STREAM and PODCAST are remote too, but only REMOTE passes here.
        return type == Type.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        // Compares URLs only, so copies with different titles match; an item with a null URL
        // matches nothing, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isPlayingNow() {
        return playingNow;
    }

    public boolean isPausedNow() {
        return pausedNow;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equal items need every descriptive field equal, so two items can be isSameAs yet not
        // equal.
        return Arrays.equals(fields(), other.fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    private Object[] fields() {
        // The order here is irrelevant to equality but fixes the hash, which equals and hashCode
        // share.
        return new Object[] {url, title, description, album, artist, pubDate, type, durationSeconds};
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
        out.writeString(pubDate);
        // The type is written by name and read back with valueOf; the read order below must match
        // this write order field for field.
        out.writeString(type.name());
        out.writeInt(durationSeconds);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.pubDate = in.readString();
            item.type = Type.valueOf(in.readString());
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
