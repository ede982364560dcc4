/*
 * Declares the download cache's calls, each naming a track by its URL string: reading or updating
 * that URL's cache entry, and starting or deleting its download.
 */
package com.evderel.india.fullbass;

import android.app.PendingIntent;

/** The download cache's calls. */
public interface AudioCacheApi {
    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    void setItemFlag(String uri, boolean flag);

    void setItemStatus(String uri, CacheItem.Status state);

    void setProgress(String uri, int progress);

    boolean download(String uri);

    boolean downloadFile(String uri, boolean override, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String uri);
}
