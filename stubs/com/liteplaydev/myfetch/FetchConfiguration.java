// Stand-in for the Fetch download library's FetchConfiguration (not served on Maven Central). Retry on network
// gain, auto start, the notification manager and the active-downloads check interval are accepted and not used.
package com.liteplaydev.myfetch;

import android.content.Context;

import com.liteplaydev.myfetch.okhttp.OptimizedOkHttpDownloader;

public class FetchConfiguration {
    final Context appContext;
    final int concurrentLimit;
    final OptimizedOkHttpDownloader downloader;
    final long progressInterval;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder b) {
        appContext = b.appContext;
        concurrentLimit = b.concurrentLimit;
        downloader = b.downloader != null ? b.downloader : new OptimizedOkHttpDownloader();
        progressInterval = b.progressInterval;
        autoRetryMaxAttempts = b.autoRetryMaxAttempts;
    }

    public Context getAppContext() { return appContext; }

    public static class Builder {
        private final Context appContext;
        private int concurrentLimit = 1;
        private OptimizedOkHttpDownloader downloader;
        private long progressInterval = 2000;
        private int autoRetryMaxAttempts;

        public Builder(Context context) { appContext = context.getApplicationContext(); }

        public Builder setDownloadConcurrentLimit(int limit) { concurrentLimit = limit; return this; }

        public Builder setHttpDownloader(OptimizedOkHttpDownloader downloader) { this.downloader = downloader; return this; }

        public Builder enableRetryOnNetworkGain(boolean enabled) { return this; }

        public Builder enableAutoStart(boolean enabled) { return this; }

        public Builder setNotificationManager(Object manager) { return this; }

        public Builder setProgressReportingInterval(long ms) { progressInterval = ms; return this; }

        public Builder setHasActiveDownloadsCheckInterval(long ms) { return this; }

        public Builder setAutoRetryMaxAttempts(int attempts) { autoRetryMaxAttempts = attempts; return this; }

        public FetchConfiguration build() { return new FetchConfiguration(this); }
    }
}
