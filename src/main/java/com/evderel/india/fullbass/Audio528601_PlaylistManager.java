/*
 * Loads, expands and saves one shared playlist in response to LOAD, EXPAND, SAVE and CANCEL
 * intents, and reports each outcome by local broadcast. Each intent runs in turn on the
 * IntentService worker thread. onStartCommand and onDestroy run on the main thread and mark the
 * current Storage or Builder cancelled, and the worker checks for this after each step. The static
 * currentPlaylist is what EXPAND starts from and SAVE writes, and it is replaced only after a
 * successful load or expansion. Every phase change goes through setStatus, which also persists the
 * status name to shared preferences so other components can query it through the static is...
 * helpers.
 */
package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528601_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; within
     * this class it is set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load or save, so a cancel reaches only the most recent operation.
     */
    private volatile Playlist.Storage playlistStorage;
    private volatile Playlist.Builder playlistBuilder;
    /**
     * Mirrors the last value passed to setStatus, and broadcasts report it as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio528601_PlaylistManager() {
        super("Audio528601_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While the status is SAVING the storage is left as it is, so destroying the service does
        // not mark an in-progress save as cancelled; a pending or running builder is cancelled in
        // every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.state == Playlist.Storage.State.PENDING || this.playlistStorage.state == Playlist.Storage.State.RUNNING)) {
            this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.state == Playlist.Builder.State.PENDING || this.playlistBuilder.state == Playlist.Builder.State.RUNNING)) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // Cancellation is handled here so that it takes effect while onHandleIntent is still busy.
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evderel.india.fullbass.Audio528601.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still passed to super, so it is queued as well, and onHandleIntent
        // returns on it without doing any work.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        // Only EXPAND can turn this off; the other actions never read it.
        boolean saveAfterExpanding = true;
        if (intent != null) {
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            String action = intent.getAction();
            if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day. createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.evderel.india.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once, before any storage is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel that arrives after
                // loading finished still reports CANCELLED_LOADING and leaves currentPlaylist
                // unchanged.
                if (this.cancelled || ((this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loaded == null) {
                    // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the storage state was FAILED.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A failed or cancelled load never reaches this line, so the previous playlist
                    // stays current.
                    Audio528601_PlaylistManager.currentPlaylist = loaded;
                    loadedIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            } else if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist during this expansion.
                Playlist current = Audio528601_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // A missing resource id extra becomes 0.
                    filesResId = intent.getIntExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.evderel.india.fullbass.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.evderel.india.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.evderel.india.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING extra set to true and a filename that
                    // is not empty; a null filename with the flag true still reaches savePlaylist,
                    // which then reports ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra("com.evderel.india.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // This early check catches a cancel that arrived before the builder existed,
                    // and the builder check after expandPlaylist catches one made during the
                    // build.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        expanded = expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio528601_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs inside the same worker call, so its SAVING and SAVED
                        // statuses overwrite EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Without a current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(Audio528601_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStorage = new Playlist.Storage();
        try {
            // The clock is read before loading, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            this.playlistStorage.load(this, filename);
            // A FAILED storage returns null without changing the status, which stays LOADING.
            if (this.playlistStorage.isCancelled() || this.playlistStorage.state == Playlist.Storage.State.FAILED) {
                return null;
            }
            // A limit of 0 or less skips the check. A timestamp in the future (age < 0) counts as
            // stale. Example: with a one-day limit, a timestamp 25 h old is STALE.
            if (maxAgeMillis > 0) {
                long age = now - this.playlistStorage.timestamp;
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist = new Playlist(this.playlistStorage, this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent runs its cancel check, sets
            // currentPlaylist or broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can
            // tell the two apart through the STATUS extra.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename fail without replacing playlistStorage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // From here a CANCEL marks this new storage, while onDestroy leaves it alone because
            // the status is SAVING.
            this.playlistStorage = new Playlist.Storage(playlist);
            try {
                this.playlistStorage.state = Playlist.Storage.State.RUNNING;
                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE overwrites an existing file of that name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.playlistStorage.write(dos);
                    this.playlistStorage.state = Playlist.Storage.State.DONE;
                } catch (IOException e) {
                    // Marks the storage FAILED and rethrows, so the outer catch reports
                    // ERROR_SAVING.
                    this.playlistStorage.state = Playlist.Storage.State.FAILED;
                    throw e;
                } finally {
                    if (dos != null) {
                        // The nested finally closes the stream even if flush throws, and an
                        // IOException from either call also lands in the outer catch.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeed.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service and returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not
     * a PlaylistStatus name; in this class only setStatus writes the key, always with
     * status.name().
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evderel.india.fullbass.Audio528601.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.evderel.india.fullbass.Audio528601.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when they are not null; STATUS always comes from
     * the status field, so callers run setStatus first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefsName() {
        return "com.evderel.india.fullbass.Audio528601.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String playlistFile) {
        // The explicit component makes the intent reach this service only.
        Intent intent = new Intent("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.LOAD", null, context, Audio528601_PlaylistManager.class);
        intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", playlistFile);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Builds the expanded playlist from the given playlist and the track arrays in the resources.
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // The builder goes into the field before it does any work, so onStartCommand or onDestroy
        // can cancel it during addTracks or build.
        this.playlistBuilder = new Playlist.Builder(playlist.id, playlist.baseTrackUrl);
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        Playlist.Builder builder = this.playlistBuilder;
        // Playlist metadata is copied from the current playlist; only the tracks come from the
        // four resource arrays.
        builder.fileSignature = playlist.fileSignature;
        builder.name = playlist.name;
        builder.url = playlist.url;
        builder.description = playlist.description;
        return builder.addTracks(files, titles, descriptions, trackTypes).build();
    }
}
