/*
 * Room data-access interface for the playlists table. It offers a live list of all playlists, a
 * lookup of the read-only one, and writes that run on the caller's thread. PlaylistViewModel calls
 * the writes on its executor.
 */
package com.selritec.kherod.uygdl.PlaylistDatabase;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY id")
    LiveData<List<Playlist>> getAll();

    /**
     * If more than one read-only row exists, only one is returned. The query returns null if there
     * is none.
     */
    @Query("SELECT * FROM playlists WHERE readOnly = 1 LIMIT 1")
    Playlist getReadOnly();

    @Insert
    long insert(Playlist playlist);

    @Update
    void update(Playlist playlist);

    @Delete
    void delete(Playlist playlist);

    /**
     * Called with false, this removes every user playlist and keeps the read-only one.
     */
    @Query("DELETE FROM playlists WHERE readOnly = :readOnly")
    void deleteAll(boolean readOnly);
}
