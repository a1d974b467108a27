// Stand-in for the Fetch download library's listener (not served on Maven Central). Called on the main looper.
package com.liteplaydev.myfetch;

public interface FetchListener {
    void onQueued(Download download, boolean waitingOnNetwork);
    void onStarted(Download download);
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);
    void onPaused(Download download);
    void onResumed(Download download);
    void onWaitingNetwork(Download download);
    void onCompleted(Download download);
    void onError(Download download, Error error, Throwable throwable);
    void onCancelled(Download download);
}
