/*
 * Runs an Android service that owns the current audio cache map, starts file downloads for its
 * items, and turns replies from the downloader, saver, loader and updater services into local
 * AudioCache broadcasts. downloadFile marks an item QUEUED, starts FileDownloader, records the uri
 * as pending and counts it in activeDownloads while the service stays in the foreground with a
 * download notification. The downloader and updater receivers settle those downloads. When the
 * count falls back to zero, they save the current map if lastChangeTime is newer than lastSaveTime
 * and leave the foreground. Saves and loads are tracked one file name at a time in savingFile and
 * loadingFile, and replies naming other files are ignored, except loads flagged MERGE_AND_DELETE.
 * Maps are kept by file name in a static registry through registerCache and getCache, and
 * setCurrentFile and the LOADED reply swap the current map, merging the old map's entries into it.
 */
package com.evderel.india.fullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evderel.india.fullbass.AudioCacheMap.DeleteListener;
import com.evderel.india.fullbass.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods further down delegate to the current map held in cache and fall back
 * to defaults once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate before anything else there. All outgoing events and all receiver
     * registrations go through this LocalBroadcastManager, so only receivers in the same process
     * see them.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * needsSave compares these two times. lastChangeTime is stamped by cacheListener on each
     * status change and after a load or merge. lastSaveTime is stamped only when the saver reports
     * SAVED for savingFile. Example: a change at 1000 and a save at 900 means a save is due.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Uris whose download this service started or saw start. removePending sets the set back to
     * null when it empties, which is why isPending and addPending test for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground slots in use. downloadFile raises the count once for each uri that is not already
     * pending. Each settled download lowers it, and the value is clamped at zero. Reaching zero
     * triggers saveCurrentIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    /**
     * An empty string means no file. Only queuedFile starts as "". onCreate sets savingFile and
     * loadingFile to "" when it registers their receivers. A non-empty queuedFile is loaded once
     * the running save reports an outcome.
     */
    private String savingFile, loadingFile, queuedFile = "";
    /**
     * An optional second listener that cacheListener forwards each status change to. It is not
     * assigned in the code shown here.
     */
    private StatusListener statusListener;

    /**
     * Handed to every AudioCacheMap this service creates or adopts. It turns the map's delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast carrying a localized message
     * that names the item.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String item, boolean success) {
            if (success) {
                broadcastDeleted(filename, item);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, item));
            }
        }
    };

    /**
     * Installed as the statusListener of the current map. Each call stamps lastChangeTime, so the
     * next saveCurrentIfChanged writes the map. It then broadcasts STATUS_CHANGE with the enum
     * name of the status and the uri.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void setItemStatus(String uri, Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent bintent = new Intent();
            bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.STATUS_CHANGE");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            bintent.putExtra("com.evderel.india.fullbass.extra.STATUS", state.name());
            bintent.putExtra("com.evderel.india.fullbass.extra.FILE", uri);
            broadcastManager.sendBroadcast(bintent);
            if (statusListener != null) {
                statusListener.setItemStatus(uri, state);
            }
        }
    };

    /**
     * This initializer runs before onCreate. onCreate replaces the map only when it is null or
     * AudioCacheMap.EMPTY, and then attaches cacheListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * A downloader event concerns this service when its AUDIO_CACHE_FILENAME equals currentFile or
     * the current map already holds the uri. Otherwise, only DOWNLOADED has an effect: it passes
     * the result to AudioCacheUpdater for the cache file named in the event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameExtra = intent.getStringExtra("com.evderel.india.fullbass.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra gives false, so the event then counts only if the current
            // map already has the uri.
            boolean isCurrentExtra = (filenameExtra != null && filenameExtra.equals(currentFile));

            if ("com.evderel.india.fullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentExtra || cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.evderel.india.fullbass.extra.TO_PATH");
                    // The uri is marked pending even if the download was started outside
                    // downloadFile, so a later DOWNLOADED, CANCELLED or ERROR for it finds it
                    // pending.
                    cache.setItemStatus(uri, Status.DOWNLOADING);
                    addPending(uri);
                    Intent bintent = new Intent();
                    bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.DOWNLOADING");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.evderel.india.fullbass.extra.FROM_URI", uri);
                    bintent.putExtra("com.evderel.india.fullbass.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(bintent);
                }
            }

            if ("com.evderel.india.fullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentExtra || cache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.evderel.india.fullbass.extra.TO_PATH");
                        // The item is flagged as cached before its status changes, so the
                        // STATUS_CHANGE broadcast sent by cacheListener comes after the flag is
                        // set.
                        cache.setItemFlag(uri, true);
                        cache.setItemStatus(uri, Status.DOWNLOADED);

                        // launch the autoplay intent
                        if (intent.getBooleanExtra("com.evderel.india.fullbass.extra.AUTOPLAY", false)) {
                            // The PendingIntent comes from the downloader's extras, which carry
                            // what downloadFile put under AUTOPLAY_INTENT. A cancelled intent is
                            // skipped silently.
                            PendingIntent autoplayPending = intent.getParcelableExtra("com.evderel.india.fullbass.extra.AUTOPLAY_INTENT");
                            if (autoplayPending != null) {
                                try {
                                    autoplayPending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore error
                                }
                            }
                        }

                        // This is computed before removePending, because removePending would erase
                        // the pending entry that isPending checks. In the other order, a pending
                        // download from a non-current cache file would never give back its slot.
                        boolean updateForeground = isCurrentExtra || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (updateForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if not current, set the downloaded file for that cache
                    if (!isCurrentExtra) {
                        String path = intent.getStringExtra("com.evderel.india.fullbass.extra.TO_PATH");
                        if (filenameExtra != null && !filenameExtra.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent runner = new Intent("com.evderel.india.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The puts below then override the name, key
                                // and path, and AUTOPLAY once it was sent above for this cache.
                                runner.putExtras(intent.getExtras());
                            }
                            runner.putExtra("com.evderel.india.fullbass.extra.AUDIO_CACHE_FILENAME", filenameExtra);
                            runner.putExtra("com.evderel.india.fullbass.extra.KEY", uri);
                            runner.putExtra("com.evderel.india.fullbass.extra.PATH", path);
                            // True only when the current map lacks the uri, in which case the
                            // autoplay intent was not sent above. The updater's SAVED handler then
                            // sends it, so it goes out at most once for this event.
                            runner.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY", !cache.hasItem(uri) && intent.getBooleanExtra("com.evderel.india.fullbass.extra.AUTOPLAY", false));
                            // Started as a foreground service. Its SAVED, CANCELLED or ERROR reply
                            // comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, runner);
                        }
                    }
                }
                return;
            }

            // Progress is shown by re-notifying under R.id.audio_download_notification, the id
            // passed to startForeground, through the shared builder. Byte counts are cast to int
            // for setProgress.
            if ("com.evderel.india.fullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentExtra || cache.hasItem(uri))) {
                    long progress = intent.getLongExtra("com.evderel.india.fullbass.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evderel.india.fullbass.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.evderel.india.fullbass.extra.TO_PATH");
                    // Keeps the text after the last separator, checking '/' before '\'. Example:
                    // "/data/cache/abc.mp3" gives "abc.mp3", "C:\a\b.mp3" gives "b.mp3", and a
                    // path with no separator is kept whole. A null path gives "".
                    String filename = "";
                    if (filePath != null) {
                        filename = filePath;
                        // check for folder slashes, first / then \
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) pos = filename.lastIndexOf('\\');
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // The status becomes CANCELLED for any matching event. The slot is released only for a
            // current-file event or a pending uri, the same test DOWNLOADED uses.
            if ("com.evderel.india.fullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentExtra || cache.hasItem(uri))) {
                    cache.setItemStatus(uri, Status.CANCELLED);
                    if (isCurrentExtra || isPending(uri)) {
                        removePending(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.evderel.india.fullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentExtra || cache.hasItem(uri))) {
                    cache.setItemStatus(uri, Status.ERROR);
                    String message = intent.getStringExtra("com.evderel.india.fullbass.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the FILE extra. Without one,
                    // broadcastGenericError sends FILE as "".
                    if (message != null && message.length() > 0) {
                        Intent bintent = new Intent();
                        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.ERROR");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.evderel.india.fullbass.extra.FILE", message);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    else {
                        broadcastGenericError();
                    }
                    if (isCurrentExtra || isPending(uri)) {
                        removePending(uri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies for the save tracked in savingFile. SAVED, CANCELLED and ERROR each
     * clear savingFile and then start the queued load, if there is one. Only SAVED stamps
     * lastSaveTime, so needsSave stays true after a cancelled or failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evderel.india.fullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent bintent = new Intent();
                    bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.evderel.india.fullbass.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // queuedFile is cleared after startLoader, which clears it as well when it
                        // names the same file. A name equal to loadingFile is skipped by
                        // startLoader but still cleared here.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.evderel.india.fullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.evderel.india.fullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evderel.india.fullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load brings another cache file into the current one. The loaded map
                    // is taken from the registry, the current map's entries are merged into it, it
                    // becomes cache and is registered under currentFile, and the source file's
                    // stored copy, registry entry and not-found flag are dealt with below.
                    if (intent.getBooleanExtra("com.evderel.india.fullbass.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is ignored.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // link the map to the service as our listener, and merge any fields
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheListener;
                                // mergeFrom is skipped when the loaded map already is the current
                                // one, since merging a map into itself has nothing to add.
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                registerCache(currentFile, cache);
                                File file = getFileStreamPath(filename);
                                String oldpath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The stored file of the merged cache is deleted in the
                                    // background, and the outcome is not used.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }
                                    ).execute(oldpath);
                                }
                                // isNotFound reports this name as not found from now on, and its
                                // registry entry is dropped so getCache no longer returns the
                                // merged map under the old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        return;
                    }

                    // A plain load is applied only while its file is still current. setCurrentFile
                    // finds the map under this name in the registry and merges the old current map
                    // into it. loadingFile is cleared only afterwards, so if no map is registered,
                    // the startLoader call inside setCurrentFile sees the same name and does not
                    // start a second load.
                    if (filename.equals(currentFile)) {
                        // only change the current cache if the filename matches
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }

            // Only the load tracked in loadingFile is reported as cancelled.
            if ("com.evderel.india.fullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            // A missing source file for a merge load is only recorded with markNotFound, with no
            // broadcast. A missing file for the tracked plain load sends a generic error and is
            // not recorded.
            if ("com.evderel.india.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                if (intent.getBooleanExtra("com.evderel.india.fullbass.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.evderel.india.fullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
                // Errors from merge loads are dropped. A plain load error is reported only for the
                // tracked loadingFile.
                if (!intent.getBooleanExtra("com.evderel.india.fullbass.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads handed over to another cache file. A key still
     * pending here was not settled by the downloader receiver, which happens when its cache file
     * stopped being current after downloadFile. So the slot is released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evderel.india.fullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evderel.india.fullbass.extra.PATH");
                    // AUTOPLAY arrives true only when the downloader receiver did not already send
                    // the autoplay intent for this download.
                    if (intent.getBooleanExtra("com.evderel.india.fullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.evderel.india.fullbass.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // A key that is not pending still gets its DOWNLOADED broadcast, without
                    // touching the slot count.
                    broadcastDownloaded(key, path);
                }
                return;
            }

            // Cancellation and error release a pending key's slot and send no broadcast.
            if ("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evderel.india.fullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evderel.india.fullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a boolean stored under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. An empty name gives false without reading.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retval = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                retval = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return retval;
    }

    /**
     * Writes true under the same key that isNotFound reads. A null or empty name is ignored.
     * apply() stores the change in memory at once and writes it to disk in the background.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so registered maps stay reachable across service instances for the life of the
     * process. The map is created on the first registerCache call with a non-empty name.
     */
    static private Map<String, AudioCacheMap> audioCaches;

    /**
     * A null map removes the name from the registry. A null or empty name does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                // use a thread-safe map
                audioCaches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                audioCaches.put(filename, map);
            }
            else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                map = audioCaches.get(filename);
            }
        }
        return map;
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or the same file is already loading.
     * loadingFile is set before the start, so the loader's reply for this name is accepted. Its
     * reply arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.evderel.india.fullbass.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loader);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Registers the map under the name first, so getCache(filename) returns it while the save
     * runs. A second save of the file in savingFile is skipped. A save of another name replaces
     * savingFile, and replies for the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saver.putExtra("com.evderel.india.fullbass.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Equal times count as saved, so with both at their initial 0 no save is due.
     */
    private boolean needsSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * With currentFile empty, startSaver returns without saving.
     */
    private void saveCurrentIfChanged() {
        if (needsSave()) {
            startSaver(currentFile, cache);
        }
    }

    /** What the cache file's saver and updater show while they run in the foreground. */
    static Notification fileNotification(Context context) {
        // Uses the "audio_cache" channel that onCreate creates on Android O and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
    }

    /**
     * Built once and reused, so startForeground in downloadFile and the PROGRESS updates change
     * the same notification. It is ongoing and alerts only once, so repeated progress updates stay
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps one entry per uri, so adding a uri again changes nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);

    }

    private void removePending(String uri) {
        if (pendingDownloads != null) {
            // Removing a uri that is not pending does nothing.
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Sends FILE as "" and no ERROR_MESSAGE extra.
     */
    final void broadcastGenericError() {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.FILE", "");
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Sends the message under ERROR_MESSAGE and the name under FILE. The downloader's ERROR branch
     * instead sends its message under FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.ERROR_MESSAGE", message);
        bintent.putExtra("com.evderel.india.fullbass.extra.FILE", filename);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastLoaded(String filename) {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.LOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * deleteListener passes the filename and item here, and deleteItem passes the uri and path.
     * Both go out as FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.DELETED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.FROM_URI", uri);
        bintent.putExtra("com.evderel.india.fullbass.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bintent);
    }
    final void broadcastDownloaded(String uri, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.DOWNLOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.FROM_URI", uri);
        bintent.putExtra("com.evderel.india.fullbass.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastCancelled(String filename) {
        Intent bintent = new Intent();
        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.evderel.india.fullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder wrapping this service.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, because cacheListener, the receiver registrations and the broadcast
        // helpers all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create an empty cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evderel.india.fullbass.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evderel.india.fullbass.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evderel.india.fullbass.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evderel.india.fullbass.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evderel.india.fullbass.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evderel.india.fullbass.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evderel.india.fullbass.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evderel.india.fullbass.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evderel.india.fullbass.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evderel.india.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evderel.india.fullbass.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evderel.india.fullbass.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evderel.india.fullbass.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        if (action.equals("com.evderel.india.fullbass.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.evderel.india.fullbass.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
            // Falls back to currentFile when no name is given. Example: ONLY_IF_CHANGED true with
            // lastChangeTime 500 and lastSaveTime 700 skips the save.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.evderel.india.fullbass.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.evderel.india.fullbass.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evderel.india.fullbass.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // startLoader ignores an empty name, so a load with no name and no current file does
            // nothing.
            startLoader(filename);
        }
        else if (action.equals("com.evderel.india.fullbass.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        else if (action.equals("com.evderel.india.fullbass.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evderel.india.fullbass.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evderel.india.fullbass.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evderel.india.fullbass.extra.AUTOPLAY_INTENT");
            // The autoplay intent travels with the download and is sent when the file arrives.
            downloadFile(url, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.evderel.india.fullbass.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.evderel.india.fullbass.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to indicate you want onRebind() to be called instead of onBind() the next time
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies from saves and loads still running are no
        // longer received.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is reset to "" before the final save, so startSaver's same-file check
            // cannot skip saving currentFile.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // ensure any changes are saved now
        saveCurrentIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    // AudioCacheApi

    String currentFile = "";

    /**
     * Without a registered map, a new empty map becomes current and is registered, the old map is
     * dropped without merging, and the file is loaded, its result arriving as LOADED. With a
     * registered map, the listeners are attached and, when load is true, the old current map's
     * entries are merged into it first.
     */
    final void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // create an empty cache
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            // link the map to the service as our listener, and merge any fields
            map.deleteListener = deleteListener;
            map.statusListener = cacheListener;
            if (load && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    /** A path the cache recorded; a relative one lies in the cache's directory. */
    final String getFilePath(String path) {
        // Example: with cache directory "/d", "a.mp3" becomes "/d/a.mp3", while "/x/a.mp3" is
        // returned as given.
        return new File(path).isAbsolute() ? path : new File(cache.getDirectory(), path).getPath();
    }

    /** Forgets a file's map once it is no longer in use, unless a save of it is under way. */
    final void unloadFile(String filename) {
        if (!filename.equals(savingFile)) {
            // Only the registry entry goes. The current map in cache is left as it is.
            registerCache(filename, null);
        }
    }

    /** Whether a load of the file is running or waiting. */
    static boolean isLoaderQueued(AudioCacheService service, String filename) {
        return filename.equals(service.loadingFile) || filename.equals(service.queuedFile);
    }

    @Override
    public final boolean hasItem(String uri) {
        // Like the getters below it, returns a default when cache is null: false here,
        // CacheItem.empty() and "" in the others.
        boolean retval = false;
        if (cache != null) {
            retval = cache.hasItem(uri);
        }
        return retval;
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(uri);
        }
        return item;
    }

    @Override
    public final boolean isItemCached(String uri) {
        boolean retval = false;
        if (cache != null) {
            retval = cache.isItemCached(uri);
        }
        return retval;
    }

    @Override
    public final String getItemPath(String uri) {
        String retval = "";
        if (cache != null) {
            retval = cache.getItemPath(uri);
        }
        return retval;
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        // Like the other setters here, does nothing once cache is null.
        if (cache != null) {
            cache.setItemFlag(uri, flag);
        }
    }

    @Override
    public final void setItemStatus(String uri, Status state) {
        if (cache != null) {
            cache.setItemStatus(uri, state);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFile.
        // startSaver then also registers the current map under that name.
        startSaver(filename, cache);
    }

    @Override
    public final boolean download(String uri) {
        // Downloads without overwriting and without autoplay.
        return downloadFile(uri, false, false, null);
    }

    @Override
    public final boolean downloadFile(String uri, boolean override, boolean autoplay, PendingIntent autoplayIntent) {
        boolean retval = false;
        // A uri already pending returns true without starting anything or changing the slot count.
        if (isPending(uri)) {
            retval = true;
        }
        else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // A slot is taken and the service enters the foreground before the checks below. The
            // check after them gives the slot back when nothing was started.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            if (cache != null && uri != null && uri.length() > 0) {
                boolean alreadyInCache = false;
                // With override set, the cached-file check is skipped, so the file is fetched
                // again. A cached item whose file has vanished is downloaded as well.
                if (!override && cache.isItemCached(uri)) {
                    String path = cache.getItemPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        alreadyInCache = true;
                        // Already cached gives READY, an ALREADY_IN_CACHE broadcast and true, but
                        // no pending entry, so the slot is returned below.
                        cache.setItemStatus(uri, Status.READY);
                        // notify that the file is already cached
                        Intent bintent = new Intent();
                        bintent.setAction("com.evderel.india.fullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.evderel.india.fullbass.extra.FROM_URI", uri);
                        bintent.putExtra("com.evderel.india.fullbass.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(bintent);
                        retval = true;
                    }
                }

                if (!alreadyInCache) {
                    // Offline, nothing is queued and the result stays false. Example:
                    // activeDownloads goes from 1 to 0, the map is saved if changed, the
                    // foreground ends, and false is returned.
                    if (ConnectivityUtils.isOnline()) {
                        cache.setItemStatus(uri, Status.QUEUED);
                        File dirFile = new File(cache.getDirectory());
                        // Creates the cache directory before a path inside it is made for the
                        // download. The result of mkdirs is not checked.
                        dirFile.mkdirs();
                        String toPath = cache.createPath(uri);
                        cache.setItemPath(uri, toPath);
                        Intent downloader = new Intent(this, FileDownloader.class);
                        downloader.putExtra("com.evderel.india.fullbass.extra.FROM_URI", uri);
                        downloader.putExtra("com.evderel.india.fullbass.extra.TO_PATH", cache.getItemPath(uri));
                        downloader.putExtra("com.evderel.india.fullbass.extra.ACCEPT_HEADER", "audio/*");
                        downloader.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY", autoplay);
                        // currentFile is sent along so that later events can be matched to the
                        // cache file that was current when the download started.
                        downloader.putExtra("com.evderel.india.fullbass.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloader.putExtra("com.evderel.india.fullbass.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloader.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets OVERWRITE false here. The override argument
                        // acts only through the cached-file check above.
                        downloader.putExtra("com.evderel.india.fullbass.extra.OVERWRITE", false);
                        ArrayList<String> notAccepted = new ArrayList<>();
                        notAccepted.add("text/html");
                        downloader.putStringArrayListExtra("com.evderel.india.fullbass.extra.UNACCEPTABLE_MIME_TYPES", notAccepted);
                        startService(downloader);
                        // The uri is marked pending after the downloader starts, so the slot check
                        // below keeps this slot until a reply settles it.
                        addPending(uri);
                        retval = true;
                    }
                }
            }
            // Only a started download is answered, so any other outcome gives its slot back.
            if (!isPending(uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
        return retval;
    }

    /**
     * Works only while online and for a cached item. A stored file is deleted in the background,
     * and the callback clears the flag, sets READY and broadcasts DELETED or an error. If the file
     * is already gone, the flag is cleared and the status set to READY without a broadcast.
     */
    @Override
    public final boolean deleteItem(String uri) {
        boolean retval = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (ConnectivityUtils.isOnline()) {
                if (cache.isItemCached(uri)) {
                    final String path = cache.getItemPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setItemFlag(uri, false);
                                        cache.setItemStatus(uri, Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cache.setItemFlag(uri, false);
                            cache.setItemStatus(uri, Status.READY);
                        }
                    }
                    // True once the item is cached, even when the path is empty or the background
                    // delete later fails.
                    retval = true;
                }
            }
        }
        return retval;
    }
}
