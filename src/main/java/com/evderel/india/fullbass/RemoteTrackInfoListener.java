package com.evderel.india.fullbass;

/** Gets a live stream's figures, and the status of a fetch that failed. */
public interface RemoteTrackInfoListener {
    void onComplete(ResultItem result);

    /** -1: the page could not be fetched; -3: it could not be read. The message is the stream's URL. */
    default void onStatus(String statusMessage, int errorCode) {
    }
}
