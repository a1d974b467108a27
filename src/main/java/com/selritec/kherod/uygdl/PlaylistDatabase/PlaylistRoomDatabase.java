/*
 * Provides the single Room database for playlists, together with the shared executor that all
 * playlist work runs on. On first creation of the database file, a callback inserts the read-only
 * favourites playlist, so the app starts with it.
 */
package com.selritec.kherod.uygdl.PlaylistDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selritec.kherod.uygdl.R;

import java.util.ArrayList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Playlist.class}, version = 1, exportSchema = false)
@TypeConverters(ItemsConverter.class)
public abstract class PlaylistRoomDatabase extends RoomDatabase {
    /** All playlist reads and writes run here, one after another. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    // This is volatile, so the null check outside the lock sees an instance fully built by another
    // thread.
    public static volatile PlaylistRoomDatabase INSTANCE;

    public abstract PlaylistDao playlistDao();

    public static PlaylistRoomDatabase getDatabase(Context context) {
        // The check is done twice: the first skips locking once the instance exists, and the
        // second stops two threads from both building it.
        if (INSTANCE == null) {
            synchronized (PlaylistRoomDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the database from holding on to an activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PlaylistRoomDatabase.class, "playlists.db").addCallback(new Callback() {
                        /** The read-only favourites playlist exists from the database's creation. */
                        @Override
                        public void onCreate(@NonNull SupportSQLiteDatabase db) {
                            // onCreate runs only when the file is first created, not on every
                            // open. The row is written directly, so the keys must match Playlist's
                            // column names.
                            ContentValues values = new ContentValues();
                            values.put("name", context.getString(R.string.pl_favourites));
                            // SQLite stores true as 1, which is what the getReadOnly query
                            // matches.
                            values.put("readOnly", true);
                            // This uses the same converter Room uses, so toItems later reads it as
                            // an empty list.
                            values.put("items", ItemsConverter.fromItems(new ArrayList<>()));
                            db.insert("playlists", SQLiteDatabase.CONFLICT_ABORT, values);
                        }
                    }).build();
                }
            }
        }
        return INSTANCE;
    }
}
