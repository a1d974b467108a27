/*
 * Holds the Room database behind the active_downloads table and hands out one shared instance
 * through a synchronized accessor.
 */
package com.selritec.kherod.uygdl.Database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.selritec.kherod.uygdl.model.ActiveDownload;

@Database(entities = {ActiveDownload.class}, version = 1, exportSchema = false)
public abstract class DownloadDatabase extends RoomDatabase {
    private static DownloadDatabase instance;
    // The accessor compares this by identity; any other context object causes a new instance to be
    // built.
    private static Context owner;

    public abstract ActiveDownloadDao dao();

    // One instance per application, so every Repo shares its invalidation tracker
    public static synchronized DownloadDatabase get(Context app) {
        if (instance == null || owner != app) {
            // Building does not open the file yet. Room opens it on the first query.
            instance = Room.databaseBuilder(app, DownloadDatabase.class, "active_downloads.db").build();
            owner = app;
        }
        return instance;
    }
}
