package com.selritec.kherod.uygdl.PlaylistDatabase;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selritec.kherod.uygdl.R;
import com.selritec.kherod.uygdl.model.PlaylistItem;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * ViewModel that screens use for playlists. It exposes the live list of all playlists and sends
 * every write to PlaylistRoomDatabase's single-thread executor. Writes are fire-and-forget.
 * getFavourites and isFavourite block until their query finishes on that thread. Because that
 * thread runs tasks in submission order, a blocking read sees every write queued before it.
 */
public class PlaylistViewModel extends AndroidViewModel {
    private final PlaylistDao dao;
    private final LiveData<List<Playlist>> playlists;

    public PlaylistViewModel(@NonNull Application application) {
        super(application);
        dao = PlaylistRoomDatabase.getDatabase(application).playlistDao();
        // The LiveData is obtained once and shared. Room re-queries it whenever the table changes.
        playlists = dao.getAll();
    }

    public LiveData<List<Playlist>> getPlaylists() {
        return playlists;
    }

    public void insert(Playlist playlist) {
        // The generated id is not returned. The change reaches observers through getPlaylists.
        PlaylistRoomDatabase.EXECUTOR.execute(() -> dao.insert(playlist));
    }

    public void update(Playlist playlist) {
        PlaylistRoomDatabase.EXECUTOR.execute(() -> dao.update(playlist));
    }

    public void delete(Playlist playlist) {
        PlaylistRoomDatabase.EXECUTOR.execute(() -> dao.delete(playlist));
    }

    /** Every playlist but the read-only favourites. */
    public void deleteAll() {
        PlaylistRoomDatabase.EXECUTOR.execute(() -> dao.deleteAll(false));
    }

    /** The read-only favourites playlist, made with the database (and again here if it is missing). Waits for the result. */
    public Playlist getFavourites() {
        // The lookup and the insert run as one task on the executor, so no other queued playlist
        // work runs between them.
        return await(() -> {
            Playlist favourites = dao.getReadOnly();
            if (favourites == null) {
                favourites = new Playlist(getApplication().getString(R.string.pl_favourites), true);
                // The object is stored in memory, so its id is copied from the insert result to
                // match the row.
                favourites.id = dao.insert(favourites);
            }
            return favourites;
        });
    }

    /** Reads only: asking does not create the favourites playlist. */
    public boolean isFavourite(String path) {
        // If favourites is missing this returns false, instead of inserting a row as getFavourites
        // does.
        Playlist favourites = await(dao::getReadOnly);
        if (favourites == null) return false;
        for (PlaylistItem item : favourites.itemList()) {
            // Paths must match exactly, with case counted.
            if (item.getPath().equals(path)) return true;
        }
        return false;
    }

    /**
     * This must not be called from a task already on EXECUTOR. The single thread would wait on
     * itself.
     */
    private static <T> T await(Callable<T> task) {
        try {
            return PlaylistRoomDatabase.EXECUTOR.submit(task).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
