// Stand-in for the Fetch download library's OkHttp downloader (not served on Maven Central): holds the OkHttp client.
package com.liteplaydev.myfetch.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OptimizedOkHttpDownloader {
    public final OkHttpClient client;

    public OptimizedOkHttpDownloader() {
        this(new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build());
    }

    protected OptimizedOkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }
}
