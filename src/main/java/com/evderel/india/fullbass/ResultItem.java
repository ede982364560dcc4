package com.evderel.india.fullbass;

/** A live stream's figures from its server's status page; none() when there are none. */
public class ResultItem {
    private static final ResultItem NONE = new ResultItem();

    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String notes = "";

    static ResultItem none() {
        return NONE;
    }

    /** What the stream plays now. */
    String getNotes() {
        return notes;
    }
}
