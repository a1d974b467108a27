/*
 * Room entity for one playlist row, which Android can also pass between components as a
 * Parcelable. Its items live in one column, converted by ItemsConverter. The parcel writes the
 * fields in a fixed order that CREATOR reads back in the same order.
 */
package com.selritec.kherod.uygdl.PlaylistDatabase;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.selritec.kherod.uygdl.model.PlaylistItem;

import java.util.ArrayList;

@Entity(tableName = "playlists")
public class Playlist implements Parcelable {
    /**
     * With autoGenerate, an id of 0 tells Room to assign a new one on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public boolean readOnly;
    /**
     * This may be null on an instance made with the no-argument constructor. itemList() covers
     * that case.
     */
    public ArrayList<PlaylistItem> items;

    public Playlist() {
    }

    @Ignore
    public Playlist(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
        this.items = new ArrayList<>();
    }

    /** A copy of the items, empty when there are none. */
    public ArrayList<PlaylistItem> itemList() {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(readOnly ? 1 : 0);
        // A null list is written as an empty list, so a parcelled copy always has non-null items.
        dest.writeSerializable(itemList());
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        @SuppressWarnings("unchecked")
        public Playlist createFromParcel(Parcel in) {
            Playlist p = new Playlist();
            p.id = in.readLong();
            p.name = in.readString();
            // The boolean travels as 1 or 0.
            p.readOnly = in.readInt() == 1;
            // This works because PlaylistItem is Serializable.
            p.items = (ArrayList<PlaylistItem>) in.readSerializable();
            return p;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
