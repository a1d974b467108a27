/*
 * One immutable playlist entry. Gson stores it as JSON inside its playlist's items column, and
 * Java serialization carries it when a Playlist is parcelled.
 */
package com.selritec.kherod.uygdl.model;

import java.io.Serializable;

/** One entry of a playlist; stored as JSON inside its Playlist row. */
public class PlaylistItem implements Serializable {
    /**
     * All fields are final. A changed entry has to be replaced with a new object.
     */
    private final int playlistId;
    private final String name;
    private final String duration;
    private final String path;
    private final boolean isMusic;

    /**
     * Gson restores these fields directly, so a value read from JSON does not pass through this
     * constructor.
     */
    public PlaylistItem(int playlistId, String name, String duration, String path, boolean isMusic) {
        this.playlistId = playlistId;
        this.name = name;
        this.duration = duration;
        this.path = path;
        this.isMusic = isMusic;
    }

    public int getPlaylistId() { return playlistId; }
    public String getName() { return name; }
    public String getDuration() { return duration; }
    public String getPath() { return path; }
    public boolean isMusic() { return isMusic; }
}
