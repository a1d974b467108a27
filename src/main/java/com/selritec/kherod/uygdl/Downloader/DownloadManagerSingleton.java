/*
 * Routes the events of a single FetchListener to the NewDownloaderManager that registered each
 * download id. The listener is created once and attached to a main Fetch and to every Fetch in a
 * pool. Each event looks up the manager for the download's id and calls the matching handler on
 * it. Completion, error and cancellation also remove the id, so later events for it are dropped.
 * cleanup empties the map and forgets the listener, so the next attach creates a new one.
 */
package com.selritec.kherod.uygdl.Downloader;

import com.liteplaydev.myfetch.Download;
import com.liteplaydev.myfetch.Error;
import com.liteplaydev.myfetch.Fetch;
import com.liteplaydev.myfetch.FetchListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which manager started each Fetch download and routes the events of one central listener,
 * attached to every Fetch instance, to that manager.
 */
public class DownloadManagerSingleton {

    private static DownloadManagerSingleton instance;

    /**
     * This is a concurrent map, so registration, removal and the listener's lookups need no extra
     * locking.
     */
    private final Map<Integer, NewDownloaderManager> managers = new ConcurrentHashMap<>();
    /**
     * This stays null until the first attachCentralListener call.
     */
    private FetchListener centralListener;

    public static synchronized DownloadManagerSingleton getInstance() {
        if (instance == null) {
            instance = new DownloadManagerSingleton();
        }
        return instance;
    }

    /** The callback is reached through the manager, which holds it. */
    public void registerDownload(int id, NewDownloaderManager.DownloadCallback callback, NewDownloaderManager manager, Fetch fetch) {
        // Registering the same id twice keeps only the later manager.
        managers.put(id, manager);
    }

    /** Fetch keeps one copy of a listener, so attaching again on each download adds nothing twice. */
    public synchronized void attachCentralListener(Fetch main, List<Fetch> pool) {
        // The same listener object is reused for every attach, so each Fetch receives an identical
        // instance.
        if (centralListener == null) {
            centralListener = new CentralListener();
        }
        if (main != null) {
            main.addListener(centralListener);
        }
        // The pool must not be null, although main may be.
        for (Fetch fetch : pool) {
            fetch.addListener(centralListener);
        }
    }

    /**
     * This returns null before the first attach and after cleanup.
     */
    public FetchListener getCentralListener() {
        return centralListener;
    }

    public NewDownloaderManager getManagerForDownload(int id) {
        return managers.get(id);
    }

    public void unregisterDownload(int id) {
        managers.remove(id);
    }

    /**
     * Managers that are still registered lose their routing. Events for their ids are then
     * ignored.
     */
    public synchronized void cleanup() {
        managers.clear();
        centralListener = null;
    }

    /**
     * Uses binary units, with one decimal above bytes. For example, 1023 gives "1023 B/s", 1536
     * gives 1536/1024.0 = "1.5 KB/s", and 2621440 gives "2.5 MB/s".
     */
    static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        if (bytesPerSecond < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0);
        return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
    }

    /**
     * Each callback does nothing when the id has no registered manager.
     */
    private class CentralListener implements FetchListener {
        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) m.handleQueued(waitingOnNetwork);
        }

        @Override
        public void onStarted(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) m.handleStarted();
        }

        @Override
        public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) {
                // Progress, downloaded and total bytes come from the Download object. Only the
                // speed argument is formatted here.
                m.handleValidatedProgress(download.getProgress(), download.getDownloaded(), download.getTotal(),
                        formatSpeed(downloadedBytesPerSecond));
            }
        }

        @Override
        public void onPaused(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) m.handlePause(download.getId());
        }

        @Override
        public void onResumed(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) m.handleResumed();
        }

        @Override
        public void onWaitingNetwork(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) m.handleWaitingNetwork();
        }

        @Override
        public void onCompleted(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) {
                // The manager's handler runs before the id is removed, so it still resolves to
                // this manager during the handler.
                m.handleCompletion();
                unregisterDownload(download.getId());
            }
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) {
                m.handleError(error, throwable);
                unregisterDownload(download.getId());
            }
        }

        @Override
        public void onCancelled(Download download) {
            NewDownloaderManager m = managers.get(download.getId());
            if (m != null) {
                m.handleCancellation();
                unregisterDownload(download.getId());
            }
        }
    }
}
