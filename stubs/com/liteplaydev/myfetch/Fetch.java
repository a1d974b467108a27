// Stand-in for the Fetch download library (com.liteplaydev.myfetch is not served on Maven Central): a download
// queue on OkHttp. Workers are limited by the concurrency limit; pause keeps the partial file, resume continues it
// with an HTTP Range header, cancel deletes it. Listener and enqueue callbacks run on the main looper.
package com.liteplaydev.myfetch;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;

public class Fetch {

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private interface Event {
        void fire(FetchListener l);
    }

    private final FetchConfiguration config;
    private final ExecutorService workers;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Integer, Download> jobs = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private Fetch(FetchConfiguration config) {
        this.config = config;
        this.workers = Executors.newFixedThreadPool(config.concurrentLimit);
    }

    public FetchConfiguration getFetchConfiguration() {
        return config;
    }

    /** Adding the same listener twice keeps one. */
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        if (closed) {
            main.post(() -> onError.call(Error.FETCH_INSTANCE_IS_CLOSED));
            return;
        }
        Download d = new Download(request);
        jobs.put(d.getId(), d);
        main.post(() -> onEnqueued.call(request));
        // waitingOnNetwork is always false in this stub, whereas Fetch passes true when the queued
        // download is waiting for a network connection.
        post(l -> l.onQueued(d, false));
        workers.execute(() -> transfer(d));
    }

    public void pause(int id) {
        Download d = jobs.get(id);
        if (d == null) return;
        synchronized (d) {
            if (d.state != Download.QUEUED && d.state != Download.RUNNING) return;
            d.state = Download.PAUSED;
        }
        stopCall(d);
        post(l -> l.onPaused(d));
    }

    public void resume(int id) {
        Download d = jobs.get(id);
        if (d == null || closed) return;
        synchronized (d) {
            if (d.state != Download.PAUSED) return;
            d.state = Download.QUEUED;
        }
        post(l -> l.onResumed(d));
        workers.execute(() -> transfer(d));
    }

    public void cancel(int id) {
        Download d = jobs.remove(id);
        if (d == null) return;
        synchronized (d) {
            d.state = Download.CANCELLED;
        }
        stopCall(d);
        d.file.delete();
        post(l -> l.onCancelled(d));
    }

    public void pauseAll() {
        for (int id : jobs.keySet()) {
            pause(id);
        }
    }

    /** Stops every transfer quietly; no event is delivered after this. */
    public void close() {
        closed = true;
        for (Download d : jobs.values()) {
            synchronized (d) {
                d.state = Download.PAUSED;
            }
            stopCall(d);
        }
        jobs.clear();
        workers.shutdownNow();
        listeners.clear();
    }

    private void stopCall(Download d) {
        Call call = d.call;
        if (call != null) call.cancel();
    }

    private void post(Event event) {
        main.post(() -> {
            if (closed) return;
            for (FetchListener l : listeners) event.fire(l);
        });
    }

    private void transfer(Download d) {
        synchronized (d.io) {
            synchronized (d) {
                if (d.state != Download.QUEUED) return;
                d.state = Download.RUNNING;
            }
            if (!d.started) {
                d.started = true;
                post(l -> l.onStarted(d));
            }
            int retries = Math.max(d.request.autoRetryMaxAttempts, config.autoRetryMaxAttempts);
            for (int attempt = 0; ; attempt++) {
                try {
                    Error error = fetchBody(d);
                    if (error != null) {
                        fail(d, error, new IOException("HTTP error " + error.name()));
                    }
                    break;
                } catch (IOException e) {
                    if (d.state != Download.RUNNING) break;
                    if (attempt >= retries) {
                        fail(d, Error.UNKNOWN_IO_ERROR, e);
                        break;
                    }
                    post(l -> l.onWaitingNetwork(d));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
            d.call = null;
            if (d.state == Download.CANCELLED) d.file.delete();
        }
    }

    /** Returns the error for an HTTP failure, or null once the body is written or the transfer was stopped. */
    private Error fetchBody(Download d) throws IOException {
        long have = d.file.length();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(d.request.url);
        for (Map.Entry<String, String> h : d.request.headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        if (have > 0) builder.header("Range", "bytes=" + have + "-");
        Call call = config.downloader.client.newCall(builder.build());
        d.call = call;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return response.code() == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL;
            }
            // A server that ignores Range answers 200 with the whole file: start over.
            boolean append = response.code() == 206;
            if (!append) have = 0;
            long length = response.body().contentLength();
            d.total = length < 0 ? -1 : have + length;
            d.downloaded = have;
            long lastTime = System.currentTimeMillis();
            long lastBytes = have;
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(d.file, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while (d.state == Download.RUNNING && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    d.downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= config.progressInterval) {
                        long speed = (d.downloaded - lastBytes) * 1000 / (now - lastTime);
                        long eta = speed > 0 && d.total > 0 ? (d.total - d.downloaded) * 1000 / speed : -1;
                        post(l -> {
                            if (d.state == Download.RUNNING) l.onProgress(d, eta, speed);
                        });
                        lastTime = now;
                        lastBytes = d.downloaded;
                    }
                }
            }
        }
        synchronized (d) {
            if (d.state != Download.RUNNING) return null;
            d.state = Download.COMPLETED;
        }
        jobs.remove(d.getId());
        post(l -> l.onCompleted(d));
        return null;
    }

    private void fail(Download d, Error error, Throwable throwable) {
        synchronized (d) {
            if (d.state != Download.RUNNING) return;
            d.state = Download.FAILED;
        }
        jobs.remove(d.getId());
        post(l -> l.onError(d, error, throwable));
    }
}
