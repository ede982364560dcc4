package com.evderel.india.fullbass;

/** Gets a track's tags; each is null when the file has none or can't be read. */
public interface LocalInfoListener {
    void onComplete(String title, String album, String artist, String year);
}
