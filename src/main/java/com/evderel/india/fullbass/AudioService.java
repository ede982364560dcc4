/*
 * Runs playback as a service that is both started and bound. onStartCommand turns the PLAY, PAUSE,
 * STOP, PREV and NEXT intents into calls on one MediaPlayer, while clients bound through
 * AudioBinder use the getters and setters directly. A PLAY for a playlist other than the loaded
 * one stores its track in pendingTrack and fires the caller's load intent; onPlaylistLoaded
 * reaches the service through instance and plays that track on the main thread. Each track change
 * builds a new MediaPlayer, prepares it asynchronously and resumes from the progress kept in the
 * shared cache audio_cache.dat. State, text, track, position and error changes go out as local
 * broadcasts.
 */
package com.evderel.india.fullbass;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: a bundled track from the assets, a downloaded one from the
 * cache, any other by its URL. Each change goes out as a local broadcast.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from setDataSource until onPrepared; only Playing and Paused count as having
     * a track, so position and duration read -1 while preparing.
     */
    enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION = "com.evderel.india.fullbass.audio.action.";
    private static final String EXTRA = "com.evderel.india.fullbass.extra.";
    private static final String BROADCAST = "com.evderel.india.fullbass.broadcast.";

    /** The running service, for the playlist manager's static callbacks. */
    private static AudioService instance;

    int currentIndex;
    /**
     * The static callbacks post their work here, so pendingTrack and playlist change on the main
     * thread, as in onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Set from outside to make the next PLAY that carries a load intent reload the playlist even
     * when its id matches.
     */
    private boolean reloadRequired;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True when the current track plays from its remote URL rather than from a cached file or an
     * asset.
     */
    private boolean streaming;
    /** The track a PLAY asked for while its playlist is being loaded. */
    private Integer pendingTrack;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the static playlist callbacks can reach the running service; onDestroy clears it
        // only if it still points at this one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: playlist a is loaded and PLAY asks for track 3 of b, so track 3 waits in
            // pendingTrack until b arrives. Without a load intent or an id, the track plays in the
            // current playlist.
            if (loadIntent != null && playlistId != null
                    && (reloadRequired || playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist this track belongs to is loaded first; onPlaylistLoaded plays it.
                pendingTrack = track;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingTrack = null;
                }
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, Preparing included, is ignored.
            if (playerState == PlayerState.Playing) {
                player.pause();
                // The saved position lets a later fresh start of this track resume there.
                keepProgress(player.getCurrentPosition());
                setPlayerState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // NEXT plays only when advance reports a next track; otherwise the current track
            // carries on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed process does not bring the service back to replay a command.
        return START_NOT_STICKY;
    }

    /** Plays a track of the playlist; -1 means the current one. A paused current track resumes. */
    private void play(int track) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: track -1 with current index -1 plays index 0; with current index 4 it plays 4.
        int index = track >= 0 ? track : Math.max(0, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Resuming reuses the prepared player instead of rebuilding it, so playback goes on from
        // the exact pause point.
        if (playerState == PlayerState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setPlayerState(PlayerState.Playing);
            return;
        }
        // The old player's progress is saved and the player released before its replacement is
        // built.
        leaveTrack();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The resume point comes from the shared cache entry; a saved progress at or past
                // the duration is ignored and the track starts at 0.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                int resume = cache != null ? cache.getItem(currentItem.url).progress : 0;
                if (resume > 0 && resume < mp.getDuration()) {
                    mp.seekTo(resume);
                }
                mp.start();
                setPlayerState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track's progress is reset so it starts from the beginning next time.
                keepProgress(0);
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                stop();
                broadcastError("Unable to play " + currentItem.title);
                return true;
            }
        });
        try {
            String cached = getCachedPath(currentItem.url);
            // Order of sources: an existing downloaded file, then a bundled asset under the
            // playlist folder, then the URL itself.
            streaming = cached == null && !currentItem.isLocal();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (currentItem.isLocal()) {
                String folder = playlist.folder;
                // Example: folder music and url a.mp3 open asset music/a.mp3; an empty folder
                // opens a.mp3 at the asset root.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing the descriptor is left to the caller; the player keeps its own once
                // setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing, the now-playing text and TRACK_CHANGED go out before prepareAsync, so
            // clients show the new track while it buffers.
            setPlayerState(PlayerState.Preparing);
            sendNowPlayingText();
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure setting up the source, such as a missing asset, stops playback and
            // broadcasts an error with the exception's message.
            stop();
            broadcastError("Unable to play " + currentItem.title + ": " + e.getMessage());
        }
    }

    /** The downloaded file of a track, when the shared cache holds one that still exists. */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cache entry whose file is gone counts as not cached, so the track falls back to its
        // asset or URL.
        if (cache != null && cache.isItemCached(url) && new File(cache.getItemPath(url)).exists()) {
            return cache.getItemPath(url);
        }
        return null;
    }

    private void stop() {
        leaveTrack();
        setPlayerState(PlayerState.Stopped);
    }

    /** Keeps where the current track was left in the download cache, to go on from there next time. */
    private void keepProgress(int millis) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Nothing is kept while the cache file is not registered or before any track has been
        // chosen.
        if (cache != null && currentItem != null) {
            cache.setProgress(currentItem.url, millis);
        }
    }

    /** Keeps where an unfinished track was left, then lets its player go. */
    private void leaveTrack() {
        // Only a loaded track with time left is saved; a player still preparing is released
        // without its position being asked for.
        if (hasTrack() && player.getCurrentPosition() < player.getDuration()) {
            keepProgress(player.getCurrentPosition());
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist's own copy is kept in step, so whoever reads it sees the same state.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // This service always reports PLAYER_TYPE 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** A loaded playlist is played when a PLAY was waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted runnable keeps using the same service object even
        // if instance changes meanwhile.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that no PLAY is waiting for is ignored; clearing pendingTrack first
                    // also makes a second result for the same request do nothing.
                    if (service.pendingTrack != null) {
                        int track = service.pendingTrack;
                        service.pendingTrack = null;
                        service.setPlaylist(loaded);
                        // reloadRequired is cleared so the next PLAY for this id does not load the
                        // playlist again.
                        service.reloadRequired = false;
                        service.play(track);
                    }
                }
            });
        }
    }

    /** A rebuilt playlist replaces the service's copy of it. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a rebuilt list that matches the playing one replaces it, by Playlist's
                    // own matches test.
                    if (expanded.matches(service.playlist)) {
                        // The rebuilt list keeps the place of the one it replaces.
                        if (expanded.isValidIndex(service.playlist.getCurrentIndex())) {
                            expanded.setCurrentIndex(service.playlist.getCurrentIndex());
                        }
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes on the service's current player state.
            playlist.playerState = playerState;
        }
    }

    void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded: playing or paused. */
    boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An untitled track shows its URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** Milliseconds into the track, or -1 without one. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested millis, not a position read back from the
            // player.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Each action is the shared prefix plus a verb; onStartCommand compares incoming actions
     * against these.
     */
    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
