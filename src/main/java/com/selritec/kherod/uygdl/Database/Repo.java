/*
 * Wraps ActiveDownloadDao for callers on any thread. Single-row reads and writes are submitted to
 * one static worker thread, and the caller blocks until the work finishes. The sorted lists are
 * returned as LiveData straight from the DAO, because Room already runs those queries off the main
 * thread.
 */
package com.selritec.kherod.uygdl.Database;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.selritec.kherod.uygdl.model.ActiveDownload;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The synchronous calls run on one database thread and wait for it, so callers on the main thread
 * (NewDownloaderManager.startDownload) do not touch Room there.
 */
public class Repo {
    /**
     * This is static, so the writes of every Repo instance run one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ActiveDownloadDao dao;

    public Repo(Application application) {
        dao = DownloadDatabase.get(application).dao();
    }

    /**
     * This must not be called from a task already running on io. The single thread would wait for
     * itself and never finish.
     */
    private static <T> T run(Callable<T> job) {
        try {
            return io.submit(job).get();
        } catch (Exception e) {
            // Checked failures, including a DAO exception wrapped by the executor and an
            // interrupted wait, reach the caller as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public ActiveDownload getActiveDownload(long id) {
        return run(() -> dao.get(id));
    }

    public long insert(ActiveDownload download) {
        return run(() -> dao.insert(download));
    }

    public void updateDownload(ActiveDownload download) {
        run(() -> { dao.update(download); return null; });
    }

    public void deleteDownload(ActiveDownload download) {
        run(() -> { dao.delete(download); return null; });
    }

    /**
     * These getters skip io because Room's LiveData does its own background querying.
     */
    public LiveData<List<ActiveDownload>> getDownloadsByDateDesc() { return dao.byDateDesc(); }
    public LiveData<List<ActiveDownload>> getDownloadsByDateAsc() { return dao.byDateAsc(); }
    public LiveData<List<ActiveDownload>> getDownloadsByNameAsc() { return dao.byNameAsc(); }
    public LiveData<List<ActiveDownload>> getDownloadsByNameDesc() { return dao.byNameDesc(); }
    public LiveData<List<ActiveDownload>> getDownloadsBySizeAsc() { return dao.bySizeAsc(); }
    public LiveData<List<ActiveDownload>> getDownloadsBySizeDesc() { return dao.bySizeDesc(); }
}
