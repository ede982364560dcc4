package com.evderel.india.fullbass;

/** What the download cache knows of one track. */
public class CacheItem {
    /** One state for the download and for the player's use of the track. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    String path = "";
    Status status = Status.NONE;
    /** Playback progress in milliseconds. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
