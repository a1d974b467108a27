/*
 * Room data-access interface for the active_downloads table. Inserts, updates, deletes and
 * single-row reads run on the caller's thread, which is why Repo wraps them on its own executor.
 * The six sorted queries return LiveData that Room refreshes whenever the table changes. They give
 * the same rows in three orders, each ascending or descending.
 */
package com.selritec.kherod.uygdl.Database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.selritec.kherod.uygdl.model.ActiveDownload;

import java.util.List;

@Dao
public interface ActiveDownloadDao {
    /**
     * Returns the row id Room assigned. DatabaseHelper passes it back to its caller as the
     * download's database id.
     */
    @Insert
    long insert(ActiveDownload download);

    @Update
    void update(ActiveDownload download);

    @Delete
    void delete(ActiveDownload download);

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM active_downloads WHERE id = :id")
    ActiveDownload get(long id);

    /**
     * timeAdded holds epoch milliseconds, so the most recently queued download comes first.
     */
    @Query("SELECT * FROM active_downloads ORDER BY timeAdded DESC")
    LiveData<List<ActiveDownload>> byDateDesc();

    @Query("SELECT * FROM active_downloads ORDER BY timeAdded ASC")
    LiveData<List<ActiveDownload>> byDateAsc();

    /**
     * NOCASE makes "apple" sort before "Banana", which a plain byte comparison would put after it.
     */
    @Query("SELECT * FROM active_downloads ORDER BY fileName COLLATE NOCASE ASC")
    LiveData<List<ActiveDownload>> byNameAsc();

    @Query("SELECT * FROM active_downloads ORDER BY fileName COLLATE NOCASE DESC")
    LiveData<List<ActiveDownload>> byNameDesc();

    @Query("SELECT * FROM active_downloads ORDER BY size ASC")
    LiveData<List<ActiveDownload>> bySizeAsc();

    @Query("SELECT * FROM active_downloads ORDER BY size DESC")
    LiveData<List<ActiveDownload>> bySizeDesc();
}
