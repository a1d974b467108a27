// Stand-in for the Fetch download library's Google-safe downloader (not served on Maven Central): one connection.
package com.liteplaydev.myfetch.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class GoogleSafeOkHttpDownloader extends OptimizedOkHttpDownloader {
    public GoogleSafeOkHttpDownloader() {
        super(new OkHttpClient.Builder().connectionPool(new ConnectionPool(1, 5, TimeUnit.MINUTES))
                .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build());
    }
}
