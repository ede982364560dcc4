/*
 * Holds one cache file's entries in a ConcurrentHashMap from track URL to CacheItem. The getters
 * never return null: an unknown or null URL yields a fresh empty item. Each setter creates the
 * entry on first use. write and read use the same record layout, count first, so a map round-trips
 * through a file, and mergeFrom folds another map's entries into this one.
 */
package com.evderel.india.fullbass;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache entries of one cache file, by track URL. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String item, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an entry for an unseen URL, so every setter changes a stored item; a null
     * uri throws, because ConcurrentHashMap rejects null keys.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entry, or an empty one for a track the cache doesn't know. */
    CacheItem getItem(String uri) {
        // The null test comes first because ConcurrentHashMap.get throws on a null key.
        CacheItem item = uri != null ? items.get(uri) : null;
        // The fallback is new on each call and is not stored, so changing it leaves the map
        // untouched.
        return item != null ? item : CacheItem.empty();
    }

    boolean isItemCached(String uri) {
        return getItem(uri).downloaded;
    }

    String getItemPath(String uri) {
        return getItem(uri).path;
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setItemPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    void setItemFlag(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    void setItemStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        // Only status changes reach the listener; path, flag and progress changes are not
        // reported.
        if (statusListener != null) {
            statusListener.setItemStatus(uri, status);
        }
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /** Takes the other map's entries that this one lacks, and its downloads where this has none. */
    void mergeFrom(AudioCacheMap other) {
        // Example: this map has A not downloaded, and the other has A downloaded at /p, plus B.
        // Afterwards A is downloaded at /p with the other's status but keeps its own progress. B
        // is the other map's very CacheItem object, now shared by both maps.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null) {
                items.put(entry.getKey(), entry.getValue());
            } else if (!mine.downloaded && entry.getValue().downloaded) {
                mine.downloaded = true;
                mine.path = entry.getValue().path;
                mine.status = entry.getValue().status;
            }
        }
    }

    /** Where downloaded tracks are kept. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evderel.india.fullbass/files/audio").getPath();
    }

    /** A file in the directory named after the URL's last part, kept apart by the URL's hash. */
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // The count goes first so read knows how many records follow; each record is URL, path,
        // flag, status name and progress, in the order read expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The loaded map has no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map; a status name the enum lacks makes valueOf
        // throw IllegalArgumentException.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
