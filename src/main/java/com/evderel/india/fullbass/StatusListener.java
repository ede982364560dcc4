package com.evderel.india.fullbass;

/** Told of every change of a cache item's state. */
public interface StatusListener {
    void setItemStatus(String uri, CacheItem.Status state);
}
