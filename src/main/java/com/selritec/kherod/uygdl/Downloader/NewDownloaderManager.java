/*
 * Starts file downloads through a download engine and mirrors each download's lifecycle into a
 * database row, a progress notification and a UI callback. One shared main engine instance handles
 * most URLs. URLs that match Google hosts go to a pool of single-download instances instead; the
 * pool is built on first construction, grows on demand up to a cap, and is shared round-robin once
 * full. startDownload cleans and de-duplicates the file name, inserts the database row and then
 * enqueues. The enqueue listeners report back through attachStartedRequest or reportStartError,
 * which record the engine's download id and register this manager with DownloadManagerSingleton.
 * The handle* methods are the entry points for later lifecycle events. The static by-id controls
 * first look for the owning manager and otherwise send the command to every engine instance.
 */
package com.selritec.kherod.uygdl.Downloader;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.liteplaydev.myfetch.Fetch;
import com.liteplaydev.myfetch.FetchConfiguration;
import com.liteplaydev.myfetch.Priority;
import com.liteplaydev.myfetch.Request;
import com.liteplaydev.myfetch.okhttp.GoogleSafeOkHttpDownloader;
import com.liteplaydev.myfetch.okhttp.OptimizedOkHttpDownloader;
import com.selritec.kherod.uygdl.Database.DatabaseHelper;
import com.selritec.kherod.uygdl.Database.Repo;
import com.selritec.kherod.uygdl.activity.ExoplayerActivity;
import com.selritec.kherod.uygdl.activity.downloadActivity;
import com.selritec.kherod.uygdl.model.ActiveDownload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DownloadPrefsHelper;
import unnamed.EnqueueErrorListener;
import unnamed.RequestEnqueueListener;

public class NewDownloaderManager {

    private static final String TAG = "NewDownloaderManager";
    /**
     * Main instance shared by all managers and created once by initializeStaticFetch. It is null
     * after cleanupStaticFetch or closeAllFetchSystems until the next constructor runs.
     */
    private static Fetch staticFetch = null;
    
    // Single-connection Fetch instances used for Google-hosted URLs
    private static List<Fetch> googleFetchPool = new ArrayList<>();
    /**
     * Maps each pooled instance to whether a manager has claimed it. An instance that is missing
     * from the map counts as free in findAvailableGoogleFetch.
     */
    private static final Map<Fetch, Boolean> googleFetchInUse = new ConcurrentHashMap<>();
    /**
     * Round-robin cursor, used only when the pool is at its cap and every instance is claimed.
     * Each step keeps it within 0 to size-1.
     */
    private static int currentGoogleFetchIndex = 0;
    /**
     * Not final because configureGooglePool and the setters change it. A new initial size only
     * takes effect the next time the pool is built by initializeStaticFetch or
     * resetGooglePoolWithNewConfig.
     */
    private static int INITIAL_GOOGLE_POOL_SIZE = 3;
    private static int MAX_GOOGLE_POOL_SIZE = 10;
    private static final int EXPAND_THRESHOLD = 2;
    
    private Context context;
    /**
     * Held only so startDownload can check which activity owns this manager.
     */
    private WeakReference<Context> ownerRef;
    private WeakReference<DownloadCallback> callbackRef;
    private Fetch currentFetch;
    /**
     * -1 means no engine id has arrived yet, or the last download has ended. The instance-level
     * pause, resume and cancel do nothing while it is -1.
     */
    private int currentDownloadId = -1;

    /**
     * Guards the one-time build of the main instance and the pool. The cleanup methods reset it,
     * so the next constructor builds fresh instances.
     */
    private static boolean fetchInitialized = false;
    
    private Repo repo;
    boolean isDownloading = false;
    /**
     * Row id returned by insertNewActiveDownloadOnDatabase. While it is -1, every database and
     * notification helper below returns early.
     */
    private long databaseId = -1;

    /**
     * Holds the cleaned file name and whether any rule in cleanFileName altered the input.
     */
    public static class CleanFileNameResult {
        String cleanName;
        boolean wasChanged;
        
        public CleanFileNameResult(String cleanName, boolean wasChanged) {
            this.cleanName = cleanName;
            this.wasChanged = wasChanged;
        }
    }

    /**
     * Receives lifecycle events for one download. The error strings passed to onDownloadError are
     * built inside this class.
     */
    public interface DownloadCallback {
        void onDownloadStarted();
        void onDownloadCompleted();
        void onDownloadCancelled();
        void onDownloadError(String error);
        void onDownloadProgress(int progress, String speed);
        void onDownloadPaused(int downloadId);
        void onShowAfterDownloadAd();
        void onStatusMessage(String message);
    }

    /**
     * Only the application context is kept strongly. The owner and the callback are held weakly, so
     * this manager does not keep its owner reachable, and callbacks are skipped once the owner is
     * collected.
     */
    public NewDownloaderManager(Context context, DownloadCallback callback) {
        this.context = context.getApplicationContext();
        this.ownerRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);

        this.repo = new Repo((Application) context.getApplicationContext());
        
        // Runs on every construction, but only the first call after startup or after a cleanup
        // builds any instances.
        initializeStaticFetch();
    }
    
    /**
     * The main instance allows 32 concurrent downloads, reports progress every 200 ms and retries
     * automatically up to three times. Each Google instance allows one download at a time and
     * reports progress every 500 ms. Instances built here get no central listener;
     * onRequestEnqueued attaches it later through attachCentralListener.
     */
    private synchronized void initializeStaticFetch() {
        if (fetchInitialized) {
            return;
        }
        
        FetchConfiguration mainConfig = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(32)
                .setHttpDownloader(new OptimizedOkHttpDownloader())
                .enableRetryOnNetworkGain(true)
                .enableAutoStart(true)
                .setNotificationManager(null)
                .setProgressReportingInterval(200)
                .setHasActiveDownloadsCheckInterval(800)
                .setAutoRetryMaxAttempts(3)
                .build();
        
        staticFetch = Fetch.Impl.getInstance(mainConfig);

        FetchConfiguration googleConfig = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(1)
                .setHttpDownloader(new GoogleSafeOkHttpDownloader())
                .enableRetryOnNetworkGain(true)
                .enableAutoStart(true)
                .setNotificationManager(null)
                .setProgressReportingInterval(500)
                .setHasActiveDownloadsCheckInterval(1000)
                .build();
        
        // Clears any leftovers so that the pool list and the in-use map start out matching each
        // other.
        googleFetchPool.clear();
        googleFetchInUse.clear();

        for (int i = 0; i < INITIAL_GOOGLE_POOL_SIZE; i++) {
            Fetch googleFetch = Fetch.Impl.getInstance(googleConfig);
            googleFetchPool.add(googleFetch);
            googleFetchInUse.put(googleFetch, false);
        }
        
        fetchInitialized = true;
    }

    
    /**
     * Adds one Google instance, or returns null when the pool is at MAX_GOOGLE_POOL_SIZE. The
     * configuration reuses the main instance's app context, so staticFetch must be set; otherwise
     * the exception is caught and null is returned. The central listener is added here when one
     * exists, so events from the new instance reach the same listener as the rest. The only caller
     * is getNextAvailableGoogleFetch, which holds the class lock.
     */
    private static Fetch expandGooglePool() {
        if (googleFetchPool.size() >= MAX_GOOGLE_POOL_SIZE) {
            return null;
        }
        
        try {
            FetchConfiguration googleConfig = new FetchConfiguration.Builder(staticFetch.getFetchConfiguration().getAppContext())
                    .setDownloadConcurrentLimit(1)
                    .setHttpDownloader(new GoogleSafeOkHttpDownloader())
                    .enableRetryOnNetworkGain(true)
                    .enableAutoStart(true)
                    .setNotificationManager(null)
                    .setProgressReportingInterval(500)
                    .setHasActiveDownloadsCheckInterval(1000)
                    .build();
            
            Fetch newGoogleFetch = Fetch.Impl.getInstance(googleConfig);
            googleFetchPool.add(newGoogleFetch);
            googleFetchInUse.put(newGoogleFetch, false);

            DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
            if (singleton.getCentralListener() != null) {
                newGoogleFetch.addListener(singleton.getCentralListener());
            }
            
            return newGoogleFetch;
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first instance in pool order whose flag is false or missing. The caller must
     * hold the class lock so that finding and claiming happen together.
     */
    private static Fetch findAvailableGoogleFetch() {
        for (Fetch fetch : googleFetchPool) {
            Boolean inUse = googleFetchInUse.get(fetch);
            if (inUse == null || !inUse) {
                return fetch;
            }
        }
        return null;
    }
    
    /**
     * Claims an instance in this order: a free one, then a newly grown one, then a round-robin
     * pick. Round-robin example: cap 3, all three claimed, index 0. The call returns pool[0] and
     * the index becomes 1, so the next call returns pool[1]. Round-robin picks are already flagged
     * true and stay shared. The method returns null only when the pool is empty, for example after
     * a cleanup and before the next constructor runs.
     */
    private static Fetch getNextAvailableGoogleFetch() {
        synchronized (NewDownloaderManager.class) {
            if (googleFetchPool.isEmpty()) {
                return null;
            }

            Fetch availableFetch = findAvailableGoogleFetch();
            if (availableFetch != null) {
                googleFetchInUse.put(availableFetch, true);
                return availableFetch;
            }

            if (googleFetchPool.size() < MAX_GOOGLE_POOL_SIZE) {
                Fetch newFetch = expandGooglePool();
                if (newFetch != null) {
                    googleFetchInUse.put(newFetch, true);
                    return newFetch;
                }
            }

            // Pool is full: share instances round-robin
            Fetch reusedFetch = googleFetchPool.get(currentGoogleFetchIndex % googleFetchPool.size());
            // Taking the modulo after the increment keeps the cursor valid for the current pool
            // size.
            currentGoogleFetchIndex = (currentGoogleFetchIndex + 1) % googleFetchPool.size();
            
            return reusedFetch;
        }
    }

    /**
     * Marks an instance free. Null and any instance not in the map, such as staticFetch or one
     * dropped by a reset, are ignored. A round-robin instance has only one flag, so the first
     * manager to release it marks it free for all.
     */
    public static synchronized void releaseGoogleFetch(Fetch fetch) {
        if (fetch == null || !googleFetchInUse.containsKey(fetch)) {
            return;
        }
        
        googleFetchInUse.put(fetch, false);
    }
    
    /**
     * Counts instances flagged true. Its caller, getGooglePoolConfig, holds the class lock.
     */
    private static int getPoolUsage() {
        int usedCount = 0;
        for (Boolean inUse : googleFetchInUse.values()) {
            if (inUse != null && inUse) {
                usedCount++;
            }
        }
        return usedCount;
    }

    /**
     * Silently rejects non-positive sizes, initial greater than max, initial above 50 or max above
     * 100. Only the size fields change. A lower max stops further growth but does not shrink the
     * existing pool.
     */
    public static synchronized void configureGooglePool(int initialSize, int maxSize) {
        if (initialSize <= 0 || maxSize <= 0 || initialSize > maxSize) {
            return;
        }
        
        if (initialSize > 50 || maxSize > 100) {
            return;
        }
        
        INITIAL_GOOGLE_POOL_SIZE = initialSize;
        MAX_GOOGLE_POOL_SIZE = maxSize;

    }
    
    /**
     * If the current max is below the new initial size, max becomes double that size. Example: max
     * 10 and size 12 gives max 24. The 50 limit keeps the doubled value at or below 100.
     */
    public static synchronized void setInitialGooglePoolSize(int size) {
        if (size <= 0 || size > 50) {
            return;
        }
        
        INITIAL_GOOGLE_POOL_SIZE = size;
        
        if (MAX_GOOGLE_POOL_SIZE < size) {
            MAX_GOOGLE_POOL_SIZE = size * 2;
        }

    }
    
    /**
     * Rejects any size below the current initial size, so initial never exceeds max.
     */
    public static synchronized void setMaxGooglePoolSize(int size) {
        if (size <= 0 || size > 100) {
            return;
        }
        
        if (size < INITIAL_GOOGLE_POOL_SIZE) {
            return;
        }
        
        MAX_GOOGLE_POOL_SIZE = size;

    }
    
    /**
     * Closes and drops every pooled instance, applies the sizes, and then rebuilds
     * INITIAL_GOOGLE_POOL_SIZE instances with the central listener. If configureGooglePool rejects
     * the sizes, the pool is rebuilt with the previous ones. Managers still holding a dropped
     * instance can no longer release it, because it is gone from the map. Any exception is
     * swallowed, which can leave the pool partly built.
     */
    public static synchronized void resetGooglePoolWithNewConfig(int initialSize, int maxSize) {
        try {
            for (Fetch oldFetch : googleFetchPool) {
                if (oldFetch != null) {
                    oldFetch.close();
                }
            }
            googleFetchPool.clear();
            googleFetchInUse.clear();

            configureGooglePool(initialSize, maxSize);

            // If the main instance is not set up, the pool stays empty.
            // getNextAvailableGoogleFetch then returns null until a constructor runs
            // initializeStaticFetch.
            if (fetchInitialized && staticFetch != null) {
                FetchConfiguration googleConfig = new FetchConfiguration.Builder(staticFetch.getFetchConfiguration().getAppContext())
                        .setDownloadConcurrentLimit(1)
                        .setHttpDownloader(new GoogleSafeOkHttpDownloader())
                        .enableRetryOnNetworkGain(true)
                        .enableAutoStart(true)
                        .setNotificationManager(null)
                        .setProgressReportingInterval(500)
                        .setHasActiveDownloadsCheckInterval(1000)
                        .build();
                
                for (int i = 0; i < INITIAL_GOOGLE_POOL_SIZE; i++) {
                    Fetch googleFetch = Fetch.Impl.getInstance(googleConfig);
                    googleFetchPool.add(googleFetch);
                    googleFetchInUse.put(googleFetch, false);

                    DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
                    if (singleton.getCentralListener() != null) {
                        googleFetch.addListener(singleton.getCentralListener());
                    }
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Diagnostic string showing both limits, the pool size and the number of claimed instances.
     */
    public static synchronized String getGooglePoolConfig() {
        return "Google Pool Config: " +
               "initial=" + INITIAL_GOOGLE_POOL_SIZE + ", " +
               "max=" + MAX_GOOGLE_POOL_SIZE + ", " +
               "current_size=" + googleFetchPool.size() + ", " +
               "in_use=" + getPoolUsage() + "/" + googleFetchPool.size();
    }

    /**
     * Returns null after cleanup or once the callback has been garbage collected, so every caller
     * checks before use.
     */
    private DownloadCallback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    private boolean shouldShowPreparingMessage() {
        return !isDownloading;
    }

    public static Fetch getStaticFetch() {
        return staticFetch;
    }
    
    /**
     * Returns the pool list itself, not a copy, so callers see later growth and clears.
     */
    public static List<Fetch> getGoogleFetchPool() {
        return googleFetchPool;
    }
    
    public static boolean isGoogleFetch(Fetch fetch) {
        return googleFetchPool.contains(fetch);
    }

    public int getCurrentDownloadId() {
        return currentDownloadId;
    }

    public Fetch getCurrentFetch() {
        return currentFetch;
    }

    /**
     * Closes and drops the main and pooled instances and resets fetchInitialized, so the next
     * constructor builds everything again.
     */
    public static void cleanupStaticFetch() {
        if (staticFetch != null) {
            staticFetch.close();
            staticFetch = null;
        }
        
        for (Fetch fetch : googleFetchPool) {
            if (fetch != null) {
                fetch.close();
            }
        }
        googleFetchPool.clear();
        
        fetchInitialized = false;
    }

    /**
     * Cleans up the singleton first, then closes every instance and resets all static state,
     * including the in-use map. Exceptions are swallowed, so a failure partway through skips the
     * resets that follow it.
     */
    public static void closeAllFetchSystems() {
        try {
            DownloadManagerSingleton.getInstance().cleanup();
            
            if (staticFetch != null) {
                staticFetch.close();
            }
            
            for (Fetch fetch : googleFetchPool) {
                if (fetch != null) {
                    fetch.close();
                }
            }

            fetchInitialized = false;
            staticFetch = null;
            googleFetchPool.clear();
            googleFetchInUse.clear();
            
        } catch (Exception e) {
        }
    }

    /**
     * Static bridges that let the enqueue listener classes reach the private onEnqueueFailed and
     * onRequestEnqueued handlers.
     */
    public static void reportStartError(NewDownloaderManager manager, com.liteplaydev.myfetch.Error error) {
        manager.onEnqueueFailed(error);
    }

    public static void attachStartedRequest(NewDownloaderManager manager, Fetch fetch, Request request) {
        manager.onRequestEnqueued(fetch, request);
    }
        
    private boolean isValidUrl(String url) {
        // matches() requires the whole string to fit Android's WEB_URL pattern, not just a part of
        // it.
        return Patterns.WEB_URL.matcher(url).matches();
    }
    
    /**
     * Stores the engine's id and instance, then registers this manager with the singleton under
     * that id. The by-id static controls use this registration to find the manager. It also
     * attaches the central listener to the main instance and every pool instance, and writes the
     * engine id into the database row when a row id is set.
     */
    private void onRequestEnqueued(Fetch fetch, Request request) {
        int downloadId = request.getId();
        this.currentDownloadId = downloadId;
        this.currentFetch = fetch;

        DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
        singleton.registerDownload(downloadId, getCallback(), this, fetch);
        singleton.attachCentralListener(staticFetch, googleFetchPool);

        if (databaseId != -1) {
            ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
            if (activeDownload != null) {
                activeDownload.setDownloadId(downloadId);
                repo.updateDownload(activeDownload);
            }
        }
    }
    
    /**
     * Marks the row ERROR and reports the error name. The claimed pool instance stays flagged
     * until cleanup or a later terminal handler releases it.
     */
    private void onEnqueueFailed(com.liteplaydev.myfetch.Error error) {
        updateDatabaseError();
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadError("خطأ في بدء التحميل: " + error.name());
        }
    }
    
    /**
     * Returns silently, without any callback, for a null or blank URL or file name, or for a URL
     * that fails isValidUrl. Otherwise the database row is inserted before the request is
     * enqueued, so the enqueue listeners can update it. An exception during preparation marks the
     * row ERROR, if one was inserted, and reports the message.
     */
    public void startDownload(String url, String fileName) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        
        if (fileName == null || fileName.trim().isEmpty()) {
            return;
        }

        if (!isValidUrl(url)) {
            return;
        }

        try {
            File downloadDir = getDownloadDir();

            CleanFileNameResult cleanResult = cleanFileName(fileName);
            String cleanFileName = cleanResult.cleanName;
            
            File destinationFile = new File(downloadDir, cleanFileName);

            // Append a counter to the base name until the file name is free
            String nameWithoutExt = cleanFileName.contains(".") ?
                    cleanFileName.substring(0, cleanFileName.lastIndexOf('.')) : cleanFileName;
            String extension = cleanFileName.contains(".") ?
                    cleanFileName.substring(cleanFileName.lastIndexOf('.')) : "";
            int counter = 1;
            while (destinationFile.exists()) {
                cleanFileName = nameWithoutExt + counter + extension;
                destinationFile = new File(downloadDir, cleanFileName);
                counter++;
            }
            
            // This single check chooses both the engine instance and the request tag.
            boolean isGoogleUrl = isGoogleVideoUrl(url);
            
            String requestTag = isGoogleUrl ? "google_safe_video" : "optimized_high_speed";
            
            Fetch fetchInstance;

            // A null result from an empty pool makes enqueue throw. The catch below reports that
            // as a download error.
            fetchInstance = isGoogleUrl ?
                    getNextAvailableGoogleFetch() : staticFetch;

            // Set before the enqueue result arrives, so cleanup can release a claimed pool
            // instance even if no id ever comes back.
            currentFetch = fetchInstance;

            // External is downloadActivity's own flag, always true for ExoplayerActivity, and
            // false for any other owner or one already collected.
            boolean isExternal = false;
            Context owner = ownerRef.get();
            if (owner instanceof downloadActivity) {
                isExternal = ((downloadActivity) owner).isExternalView;
            } else if (owner instanceof ExoplayerActivity) {
                isExternal = true;
            }
            databaseId = DatabaseHelper.insertNewActiveDownloadOnDatabase(context, repo, url, destinationFile.getAbsolutePath(), downloadDir.getAbsolutePath(), cleanFileName, isExternal);

            final Request request = new Request(url, destinationFile.getAbsolutePath());
            request.setPriority(Priority.HIGH);

            request.addHeader("Connection", "keep-alive");
            request.addHeader("Accept-Encoding", "gzip, deflate, br");
            request.addHeader("Cache-Control", "no-cache");
            request.addHeader("Accept", "*/*");
            request.addHeader("Accept-Language", "en-US,en;q=0.9");
            request.addHeader("Accept-Ranges", "bytes");
            request.addHeader("DNT", "1");
            
            // The group id is the current Unix time in seconds, so requests started within the
            // same second share a group.
            request.setGroupId((int) (System.currentTimeMillis() / 1000));
            request.setTag(requestTag);
            
            request.setAutoRetryMaxAttempts(3);
            
            // The outcome arrives asynchronously through the two listeners, not as a return value.
            fetchInstance.enqueue(request, 
                new RequestEnqueueListener(this, fetchInstance), 
                new EnqueueErrorListener(this));
            
        } catch (Exception e) {
            updateDatabaseError();
            DownloadCallback callback = getCallback();
            if (callback != null) {
                callback.onDownloadError("خطأ: " + e.getMessage());
            }
        }
    }

    /**
     * Strips unit suffixes and spaces, parses the number, and picks the multiplier by whether the
     * original text contains "mb" or "kb". Example: "1.5 MB/s" gives 1.5 × 1048576 = 1572864, and
     * "500 KB/s" gives 512000. Unparseable text gives 0. "Mbps" is scaled the same way as MB/s.
     */
    private long parseSpeedToBytesPerSecond(String speedString) {
        if (speedString == null || speedString.trim().isEmpty()) {
            return 0;
        }
        
        try {
            String cleanSpeedString = speedString.trim().toLowerCase()
                    .replace("kb/s", "")
                    .replace("mb/s", "").replace("bytes/s", "")
                    .replace("b/s", "")
                    .replace("kbps", "").replace("mbps", "").replace(" ", "").trim();
            
            if (cleanSpeedString.isEmpty()) {
                return 0;
            }
            
            double numericValue = Double.parseDouble(cleanSpeedString);
            
            if (speedString.toLowerCase().contains("mb")) {
                return (long)(numericValue * 1024 * 1024);
            } else if (speedString.toLowerCase().contains("kb")) {
                return (long)(numericValue * 1024);
            } else {
                return (long)numericValue;
            }
            
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rules apply in this order: illegal characters become underscores, whitespace and trailing
     * dots are trimmed, reserved device names get a suffix, the length is capped at 255, and an
     * empty result gets a fallback name. Examples: "a:b?.mp4" becomes "a_b_.mp4", and "report..."
     * becomes "report".
     */
    private CleanFileNameResult cleanFileName(String fileName) {
        String cleanFileName = fileName;
        boolean wasChanged = false;

        // The character class also covers the control characters 0x00 to 0x1F.
        java.util.regex.Pattern illegalChars = java.util.regex.Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1F]");
        if (illegalChars.matcher(cleanFileName).find()) {
            cleanFileName = illegalChars.matcher(cleanFileName).replaceAll("_");
            wasChanged = true;
        }

        // Trimming whitespace or trailing dots counts as a change
        String withoutTrailingDots = cleanFileName.trim().replaceAll("\\.+$", "");
        if (!withoutTrailingDots.equals(cleanFileName)) {
            cleanFileName = withoutTrailingDots;
            wasChanged = true;
        }

        String[] reservedNames = {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        };
        
        // The reserved-name test compares the part before the last dot, ignoring case, so
        // "aux.mp4" becomes "aux_safe.mp4".
        String nameWithoutExt = cleanFileName.contains(".") ? 
            cleanFileName.substring(0, cleanFileName.lastIndexOf('.')) : cleanFileName;
        
        for (String reserved : reservedNames) {
            if (reserved.equalsIgnoreCase(nameWithoutExt)) {
                String extension = cleanFileName.contains(".") ? 
                    cleanFileName.substring(cleanFileName.lastIndexOf('.')) : "";
                cleanFileName = nameWithoutExt + "_safe" + extension;
                wasChanged = true;
                break;
            }
        }
        
        // Keeps the extension and cuts the base name. Example: a 300-character name ending in
        // ".mp4" keeps its first 251 characters plus ".mp4", 255 in total.
        if (cleanFileName.length() > 255) {
            String extension = cleanFileName.contains(".") ? 
                cleanFileName.substring(cleanFileName.lastIndexOf('.')) : "";
            nameWithoutExt = cleanFileName.substring(0, 255 - extension.length());
            cleanFileName = nameWithoutExt + extension;
            wasChanged = true;
        }

        if (cleanFileName.trim().isEmpty()) {
            // The fallback uses the current time in milliseconds, which makes collisions unlikely.
            cleanFileName = "download_" + System.currentTimeMillis();
            wasChanged = true;
        }

        return new CleanFileNameResult(cleanFileName, wasChanged);
    }

    /**
     * Writes progress, bytes, size and parsed speed and marks the row ACTIVE. It then refreshes
     * the notification and forwards the raw speed text to the callback.
     */
    public synchronized void handleValidatedProgress(int progress, long downloadedBytes, long totalBytes, String speedText) {
        updateDatabaseSafe(progress, downloadedBytes, totalBytes, speedText);
        updateNotificationSafe(progress);
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadProgress(progress, speedText);
        }
    }
    
    /**
     * Writes WAITING_NETWORK only while no download is running; updateDatabaseWaiting checks the
     * flag again under the repo lock.
     */
    public synchronized void handleWaitingNetwork() {
        if (!isDownloading) {
            updateDatabaseWaiting();
        }
    }
    
    /**
     * Both started and resumed report onDownloadStarted. Only the started path also shows the
     * notification at 0.
     */
    public synchronized void handleStarted() {
        isDownloading = true;
        updateDatabaseStarted();
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadStarted();
        }
    }
    
    public synchronized void handleResumed() {
        isDownloading = true;
        updateDatabaseResumed();
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadStarted();
        }
    }
    
    public synchronized void handlePause(int downloadId) {
        isDownloading = false;
        updateDatabasePause();
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadPaused(downloadId);
        }
    }
    
    /**
     * Resets the id before finalizing the row, which deletes it. It then releases the pool
     * instance and notifies the callback. currentFetch is kept.
     */
    public synchronized void handleCompletion() {
        isDownloading = false;
        currentDownloadId = -1;

        updateDatabaseCompletion();

        if (currentFetch != null && isGoogleFetch(currentFetch)) {
            releaseGoogleFetch(currentFetch);
        }
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadCompleted();
        }
    }
    
    /**
     * Unlike completion and cancellation, the row is kept with ERROR status.
     */
    public synchronized void handleError(com.liteplaydev.myfetch.Error error, Throwable throwable) {
        isDownloading = false;
        currentDownloadId = -1;

        updateDatabaseError();

        if (currentFetch != null && isGoogleFetch(currentFetch)) {
            releaseGoogleFetch(currentFetch);
        }
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadError("فشل التحميل: " + error.name());
        }
    }
    
    public synchronized void handleCancellation() {
        isDownloading = false;
        currentDownloadId = -1;

        if (currentFetch != null && isGoogleFetch(currentFetch)) {
            releaseGoogleFetch(currentFetch);
        }

        updateDatabaseCancellation();
        
        DownloadCallback callback = getCallback();
        if (callback != null) {
            callback.onDownloadCancelled();
        }
    }
    
    /**
     * Queued events change nothing.
     */
    public synchronized void handleQueued(boolean waitingNetwork) {
        // Nothing to update while the download is queued
    }

    /**
     * Writes progress, bytes and size without touching speed or status. It then infers
     * isDownloading from progress: 1 to 99 sets it true, 100 or more sets it false, and 0 leaves
     * it unchanged. The notification goes through updateNotificationSafely.
     */
    public void updateProgressDirectly(int progress, long downloadedBytes, long totalBytes, String speedText) {
        synchronized (this) {
            if (databaseId != -1 && repo != null) {
                try {
                    synchronized (repo) {
                        ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                        if (activeDownload != null) {
                            activeDownload.setProgress(progress);
                            activeDownload.setDownloaded(downloadedBytes);
                            activeDownload.setSize(totalBytes);
                            
                            repo.updateDownload(activeDownload);
                        }
                    }
                } catch (Exception e) {
                }
            }
            
            synchronized (this) {
                if (!isDownloading && progress > 0 && progress < 100) {
                    isDownloading = true;
                } else if (progress >= 100) {
                    isDownloading = false;
                }
            }

            updateNotificationSafely(progress);
        }
    }
    
    /**
     * Skips values that are out of range. Example: 5 of 10 bytes at 50 is written, while 11 of 10
     * bytes or a total of 0 is ignored. The status is never changed here.
     */
    public synchronized void forceUpdateDatabaseWithCorrectSize(int progress, long downloadedBytes, long totalBytes) {
        if (databaseId == -1 || repo == null || context == null) {
            return;
        }
        
        if (totalBytes <= 0 || downloadedBytes < 0 || downloadedBytes > totalBytes || progress < 0 || progress > 100) {
            return;
        }
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setProgress(progress);
                    activeDownload.setDownloaded(downloadedBytes);
                    activeDownload.setSize(totalBytes);
                    
                    repo.updateDownload(activeDownload);
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * True only with a positive total, downloaded bytes within 0 to total, and a positive speed.
     */
    private boolean hasValidProgressData(long downloadedBytes, long totalBytes, long speedBytesPerSecond) {
        return totalBytes > 0 && downloadedBytes >= 0 && downloadedBytes <= totalBytes && speedBytesPerSecond > 0;
    }

    /**
     * The repo lock keeps this read-modify-write from interleaving with the other row updates made
     * by this manager. A missing speed text sets speed 0.
     */
    private void updateDatabaseSafe(int progress, long downloadedBytes, long totalBytes, String speedText) {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setProgress(progress);
                    activeDownload.setDownloaded(downloadedBytes);
                    activeDownload.setSize(totalBytes);
                    
                    if (speedText != null && !speedText.isEmpty()) {
                        try {
                            long speedBytesPerSecond = parseSpeedToBytesPerSecond(speedText);
                            activeDownload.setSpeed(speedBytesPerSecond);
                        } catch (Exception e) {
                            activeDownload.setSpeed(0);
                        }
                    } else {
                        activeDownload.setSpeed(0);
                    }

                    activeDownload.setStatues("ACTIVE");
                    activeDownload.setWaiting(false);
                    activeDownload.setPaused(false);
                    
                    repo.updateDownload(activeDownload);
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Shows progress only when no download owns the notification (-1) or this one already does,
     * and then claims ownership. As a result, only one download's progress is shown at a time.
     */
    private void updateNotificationSafe(int progress) {
        if (databaseId == -1 || context == null || repo == null) return;
        
        try {
            long activeDownloadId = DownloadPrefsHelper.getActiveDownloadId(context);
            if (activeDownloadId == -1 || activeDownloadId == databaseId) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    DownloadPrefsHelper.showNotification(context, progress, activeDownload.getFileName());
                    DownloadPrefsHelper.setActiveDownloadId(context, databaseId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same ownership rule as updateNotificationSafe; used by updateProgressDirectly.
     */
    private void updateNotificationSafely(int progress) {
        if (databaseId == -1 || context == null || repo == null) return;
        
        try {
            long activeDownloadId = DownloadPrefsHelper.getActiveDownloadId(context);
            if (activeDownloadId == -1 || activeDownloadId == databaseId) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    DownloadPrefsHelper.showNotification(context, progress, activeDownload.getFileName());
                    DownloadPrefsHelper.setActiveDownloadId(context, databaseId);
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateDatabaseStarted() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setWaiting(false);
                    activeDownload.setPaused(false);
                    activeDownload.setStatues("ACTIVE");

                    repo.updateDownload(activeDownload);

                    if (context != null) {
                        DownloadPrefsHelper.showNotification(context, 0, activeDownload.getFileName());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateDatabaseResumed() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setPaused(false);
                    activeDownload.setWaiting(false);
                    activeDownload.setStatues("ACTIVE");
                    
                    repo.updateDownload(activeDownload);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the notification with progress -1 unless the "stop_service_value" preference is true,
     * and only while no other download owns the notification. The state is refreshed in either
     * case.
     */
    private void updateDatabasePause() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setPaused(true);
                    activeDownload.setStatues("PAUSED");
                    activeDownload.setWaiting(false);

                    repo.updateDownload(activeDownload);

                    if (context != null) {
                        boolean isStopServiceChecked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stop_service_value", false);
                        if (!isStopServiceChecked) {
                            long activeDownloadId = DownloadPrefsHelper.getActiveDownloadId(context);
                            if (activeDownloadId == -1 || activeDownloadId == databaseId) {
                                DownloadPrefsHelper.showNotification(context, -1, activeDownload.getFileName());
                                DownloadPrefsHelper.setActiveDownloadId(context, databaseId);
                            }
                        }
                        DownloadPrefsHelper.refreshState(context, repo);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateDatabaseWaiting() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    // Checked again inside the lock, because handleStarted may have run since
                    // handleWaitingNetwork's check.
                    if (isDownloading) {
                        return;
                    }
                    
                    activeDownload.setWaiting(true);
                    activeDownload.setStatues("WAITING_NETWORK");
                    activeDownload.setPaused(false);
                    
                    repo.updateDownload(activeDownload);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the file to the media store, stamps the finish time and writes the row, and then
     * deletes it. Finally it gives up notification ownership if this download held it, and clears
     * the notification state.
     */
    private void updateDatabaseCompletion() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {

                    DownloaderHelper.saveVideoToMediaStore(context, activeDownload);

                    if (context != null) {
                        DownloadPrefsHelper.updateFinishedState(context);

                        activeDownload.setTimeFinished(System.currentTimeMillis());
                        repo.updateDownload(activeDownload);
                    }
                    
                    repo.deleteDownload(activeDownload);

                    if (context != null) {
                        long activeDownloadId = DownloadPrefsHelper.getActiveDownloadId(context);
                        if (activeDownloadId == databaseId) {
                            DownloadPrefsHelper.setActiveDownloadId(context, -1);
                        }
                        DownloadPrefsHelper.clearNotificationState(context);
                        DownloadPrefsHelper.refreshState(context, repo);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the row with ERROR status, gives up notification ownership if held, and clears the
     * notification state.
     */
    private void updateDatabaseError() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    activeDownload.setStatues("ERROR");
                    activeDownload.setWaiting(false);
                    activeDownload.setPaused(false);
                    
                    repo.updateDownload(activeDownload);

                    if (context != null) {
                        if (DownloadPrefsHelper.getActiveDownloadId(context) == databaseId) {
                            DownloadPrefsHelper.setActiveDownloadId(context, -1);
                        }
                        DownloadPrefsHelper.clearNotificationState(context);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the row outright, unlike the error path, then clears and refreshes the notification
     * state.
     */
    private void updateDatabaseCancellation() {
        if (databaseId == -1 || repo == null) return;
        
        try {
            synchronized (repo) {
                ActiveDownload activeDownload = repo.getActiveDownload(databaseId);
                if (activeDownload != null) {
                    repo.deleteDownload(activeDownload);
                    
                    if (context != null) {
                        long activeDownloadId = DownloadPrefsHelper.getActiveDownloadId(context);
                        if (activeDownloadId == databaseId) {
                            DownloadPrefsHelper.setActiveDownloadId(context, -1);
                        }
                        DownloadPrefsHelper.clearNotificationState(context);
                        DownloadPrefsHelper.refreshState(context, repo);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses 1024-based thresholds. Example: 1536 gives "1.5 KB". String.format uses the default
     * locale, so the decimal separator can vary.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
    
    /**
     * Same 1024 scale as formatFileSize, with MB/s as the largest unit.
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1024 * 1024) return String.format("%.1f KB/s", bytesPerSecond / 1024.0);
        return String.format("%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
    }
    
    /**
     * The pause, resume and cancel methods act only once an engine id has arrived; the result
     * comes back through the handle* events.
     */
    public void pauseDownload() {
        if (currentDownloadId != -1 && currentFetch != null) {
            currentFetch.pause(currentDownloadId);
        }
    }
    
    public void resumeDownload() {
        if (currentDownloadId != -1 && currentFetch != null) {
            currentFetch.resume(currentDownloadId);
        }
    }
    
    public void cancelDownload() {
        if (currentDownloadId != -1 && currentFetch != null) {
            currentFetch.cancel(currentDownloadId);
        }
    }
    
    public boolean isDownloading() {
        return isDownloading;
    }
    
    /**
     * Detaches this manager without stopping the engine download. It unregisters the id, releases
     * the pool instance and drops the callback. Resetting databaseId to -1 makes later events skip
     * all database and notification writes.
     */
    public void cleanup() {
        if (currentDownloadId != -1) {
            try {
                DownloadManagerSingleton.getInstance().unregisterDownload(currentDownloadId);
            } catch (Exception e) {
            }
        }

        if (currentFetch != null && isGoogleFetch(currentFetch)) {
            releaseGoogleFetch(currentFetch);
        }
        
        currentFetch = null;
        if (callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }
        currentDownloadId = -1;
        isDownloading = false;
        databaseId = -1;

    }

    /**
     * Delegates to the manager when it still tracks this id. Otherwise it sends cancel to the main
     * instance and every pool instance, because the id alone does not show which instance holds
     * it. Exceptions are swallowed.
     */
    public static void cancelDownloadById(int downloadId) {
        if (downloadId == -1) return;
        
        try {
            DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
            NewDownloaderManager manager = singleton.getManagerForDownload(downloadId);
            if (manager != null && manager.currentDownloadId == downloadId) {
                manager.cancelDownload();
            } else {
                if (staticFetch != null) {
                    staticFetch.cancel(downloadId);
                }
                for (Fetch fetch : googleFetchPool) {
                    if (fetch != null) {
                        fetch.cancel(downloadId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same lookup-then-broadcast rule as cancelDownloadById, for pause.
     */
    public static void pauseDownloadById(int downloadId) {
        if (downloadId == -1) return;
        
        try {
            DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
            NewDownloaderManager manager = singleton.getManagerForDownload(downloadId);
            if (manager != null && manager.currentDownloadId == downloadId) {
                manager.pauseDownload();
            } else {
                if (staticFetch != null) {
                    staticFetch.pause(downloadId);
                }
                for (Fetch fetch : googleFetchPool) {
                    if (fetch != null) {
                        fetch.pause(downloadId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same lookup-then-broadcast rule as cancelDownloadById, for resume.
     */
    public static void resumeDownloadById(int downloadId) {
        if (downloadId == -1) return;
        
        try {
            DownloadManagerSingleton singleton = DownloadManagerSingleton.getInstance();
            NewDownloaderManager manager = singleton.getManagerForDownload(downloadId);
            if (manager != null && manager.currentDownloadId == downloadId) {
                manager.resumeDownload();
            } else {
                if (staticFetch != null) {
                    staticFetch.resume(downloadId);
                }
                for (Fetch fetch : googleFetchPool) {
                    if (fetch != null) {
                        fetch.resume(downloadId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pauses on the main instance and every pool instance. The events for each paused download
     * arrive through the listeners.
     */
    public static void pauseAllDownloads() {
        try {
            if (staticFetch != null) {
                staticFetch.pauseAll();
            }

            for (Fetch fetch : googleFetchPool) {
                if (fetch != null) {
                    fetch.pauseAll();
                }
            }
        } catch (Exception e) {
        }
    }

    private File getDownloadDir() {
        // A fixed subfolder of the public DCIM directory, created when missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lite Player");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
    
    /**
     * A case-insensitive substring match anywhere in the URL, including the path or query. The
     * broad "googleusercontent.com" entry already covers the first two hosts.
     */
    private boolean isGoogleVideoUrl(String url) {
        String[] googlePatterns = {
            "video-downloads.googleusercontent.com",
            "lh3.googleusercontent.com",
            "drive.google.com/file",
            "photos.google.com",
            "googleusercontent.com"
        };
        
        String lowerUrl = url.toLowerCase();
        for (String pattern : googlePatterns) {
            if (lowerUrl.contains(pattern.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

}
