/*
 * Builds the first database row for a download the user has just requested and returns the id Room
 * gives it.
 */
package com.selritec.kherod.uygdl.Database;

import android.content.Context;

import com.selritec.kherod.uygdl.model.ActiveDownload;

public class DatabaseHelper {
    /** A new row waits for the engine's id (-1) and its first state change. */
    public static long insertNewActiveDownloadOnDatabase(Context context, Repo repo, String url, String path,
                                                         String directory, String fileName, boolean external) {
        // Any field not set here keeps its default in ActiveDownload, such as zero progress and
        // size.
        ActiveDownload download = new ActiveDownload();
        download.setUrl(url);
        download.setPath(path);
        download.setDirectory(directory);
        download.setFileName(fileName);
        // The status starts as the literal "QUEUED".
        download.setStatues("QUEUED");
        download.setExternal(external);
        // This time is what the byDate queries sort on.
        download.setTimeAdded(System.currentTimeMillis());
        // Repo.insert waits on the database thread, so the returned id is final when this method
        // returns.
        return repo.insert(download);
    }
}
