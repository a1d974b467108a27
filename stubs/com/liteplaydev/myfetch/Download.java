// Stand-in for the Fetch download library's Download (not served on Maven Central): the state of one request.
package com.liteplaydev.myfetch;

import java.io.File;

import okhttp3.Call;

public class Download {
    static final int QUEUED = 0, RUNNING = 1, PAUSED = 2, COMPLETED = 3, FAILED = 4, CANCELLED = 5;

    final Request request;
    final File file;
    final Object io = new Object();
    volatile int state = QUEUED;
    volatile long downloaded;
    volatile long total = -1;
    volatile Call call;
    boolean started;

    Download(Request request) {
        this.request = request;
        this.file = new File(request.file);
    }

    public int getId() { return request.getId(); }

    public String getUrl() { return request.url; }

    public String getFile() { return request.file; }

    public long getDownloaded() { return downloaded; }

    public long getTotal() { return total; }

    /** 0..100, or -1 while the size is unknown. */
    public int getProgress() {
        long t = total;
        return t > 0 ? (int) (downloaded * 100 / t) : -1;
    }
}
