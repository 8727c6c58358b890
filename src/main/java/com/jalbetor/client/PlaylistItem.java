/*
 * Immutable playlist entry that can travel in Intents and Bundles as a Parcelable; it carries a
 * kind tag, a string value, an int file id and two display strings.
 */
package com.jalbetor.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {
    public enum Type { URL, FILE_ID, VIDEO_ID }
    public final Type type;
    public final String value;
    public final int fileId;
    public final String name;      
    public final String movieTitle;

    public PlaylistItem(Type type, String value, int fileId, String name, String movieTitle) {
        this.type = type;
        this.value = value;
        this.fileId = fileId;
        // Null name and movie title become empty strings so readers need no null checks; value is
        // stored as given.
        this.name = (name != null) ? name : "";
        this.movieTitle = (movieTitle != null) ? movieTitle : "";
    }

    protected PlaylistItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; the type travels as its
        // ordinal and is looked up in Type.values().
        type = Type.values()[in.readInt()];
        value = in.readString();
        fileId = in.readInt();
        name = in.readString();      
        movieTitle = in.readString();
    }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(value);
        dest.writeInt(fileId);
        dest.writeString(name);      
        dest.writeString(movieTitle);
    }
    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {
        @Override public PlaylistItem createFromParcel(Parcel in) { return new PlaylistItem(in); }
        @Override public PlaylistItem[] newArray(int size) { return new PlaylistItem[size]; }
    };
}
