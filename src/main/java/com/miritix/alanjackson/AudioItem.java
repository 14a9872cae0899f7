package com.miritix.alanjackson;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name or a URL), what it is called and what kind
 * of track it is.
 */
public class AudioItem implements Parcelable {
    /**
     * Track types as the playlist arrays name them.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() { return this == STREAM; }

        /** A feed whose items become the tracks. */
        public boolean isExpandable() { return this == PODCAST; }

        /** The type named in a track types array; an unknown name is a remote file. */
        public static Type fromName(String name) {
            for (Type type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() { return EMPTY; }

    public boolean isAsset() { return type == Type.ASSET; }

    /** Only a track with a web address can be shared; an asset lives inside the app. */
    public boolean isShareable() { return !isAsset() && uri != null && uri.startsWith("http"); }

    /** Remote files can be kept in the download cache; assets and live streams cannot. */
    public boolean isDownloadable() { return type == Type.FILE && isShareable(); }

    public boolean isSame(AudioItem other) { return areSame(this, other); }

    /** Two items are the same track when they have the same type and address. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.type == b.type && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
