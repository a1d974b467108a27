/*
 * Room entity with one row per download. Room reads and writes its private fields through the
 * getters and setters.
 */
package com.selritec.kherod.uygdl.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "active_downloads")
public class ActiveDownload {
    /**
     * An id of 0 means not yet inserted. Room assigns the real id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * This stays at -1 until the download engine supplies its own id, which is separate from the
     * row id above.
     */
    private int downloadId = -1;
    private String url;
    private String path;
    private String directory;
    private String fileName;
    /**
     * Status is free text. DatabaseHelper starts it at "QUEUED".
     */
    private String statues;
    private int progress;
    private long downloaded;
    /**
     * The bySize queries sort on this. It stays 0 until something sets it.
     */
    private long size;
    private long speed;
    private boolean paused;
    private boolean waiting;
    /**
     * This holds epoch milliseconds and is the sort key of the byDate queries.
     */
    private long timeAdded;
    /**
     * This stays 0 until set.
     */
    private long timeFinished;
    /**
     * DatabaseHelper copies this flag from the caller when the row is created.
     */
    private boolean external;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getDownloadId() { return downloadId; }
    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getDirectory() { return directory; }
    public void setDirectory(String directory) { this.directory = directory; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getStatues() { return statues; }
    public void setStatues(String statues) { this.statues = statues; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public long getDownloaded() { return downloaded; }
    public void setDownloaded(long downloaded) { this.downloaded = downloaded; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getSpeed() { return speed; }
    public void setSpeed(long speed) { this.speed = speed; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isWaiting() { return waiting; }
    public void setWaiting(boolean waiting) { this.waiting = waiting; }
    public long getTimeAdded() { return timeAdded; }
    public void setTimeAdded(long timeAdded) { this.timeAdded = timeAdded; }
    public long getTimeFinished() { return timeFinished; }
    public void setTimeFinished(long timeFinished) { this.timeFinished = timeFinished; }
    public boolean isExternal() { return external; }
    public void setExternal(boolean external) { this.external = external; }
}
