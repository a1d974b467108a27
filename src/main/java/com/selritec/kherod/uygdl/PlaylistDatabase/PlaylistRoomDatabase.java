package com.selritec.kherod.uygdl.PlaylistDatabase;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Playlist.class}, version = 1, exportSchema = false)
@TypeConverters(ItemsConverter.class)
public abstract class PlaylistRoomDatabase extends RoomDatabase {
    /** All playlist reads and writes run here, one after another. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static volatile PlaylistRoomDatabase INSTANCE;

    public abstract PlaylistDao playlistDao();

    public static PlaylistRoomDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (PlaylistRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PlaylistRoomDatabase.class, "playlists.db").build();
                }
            }
        }
        return INSTANCE;
    }
}
