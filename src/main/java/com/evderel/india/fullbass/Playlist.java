package com.evderel.india.fullbass;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the shuffle order and the play modes. The
 * activity and AudioService share one object while the service plays it.
 */
public class Playlist {
    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum LoadMode {AUTOMATIC}

    /** MANUAL is a tap on previous or next; COMPLETED is the end of a track. */
    enum AdvanceReason {MANUAL, COMPLETED}

    String id;
    String name;
    String url;
    String description;
    /** The asset folder of the bundled tracks. */
    String folder;
    String baseTrackUrl;
    String fileSignature;
    String activityClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.ExpanderState expanderState = Builder.ExpanderState.NONE;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Rebuilds a playlist from what Storage.load read. */
    Playlist(Storage storage, Context context) throws IOException {
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            url = json.optString("url", null);
            description = json.optString("description", null);
            folder = json.optString("folder", null);
            baseTrackUrl = json.optString("baseTrackUrl", null);
            fileSignature = json.optString("fileSignature", null);
            activityClassName = json.optString("activityClassName", null);
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expanderState = Builder.ExpanderState.valueOf(json.getString("expanderState"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key a track's cache entry and playback progress are kept under: its URL. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** The same playlist, perhaps another copy of it: the same id and name. */
    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /** The order tracks play in: the shuffle order while shuffling, else the list's. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Steps back in play order, wrapping from the first track to the last. */
    void previous() {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            int position = order.indexOf(currentIndex);
            currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        }
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. At the end of a
     * track, ONE_TRACK stays on it and OFF stops after the last; otherwise the list wraps.
     */
    boolean advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Playlists that the activity and the service share are only changed on the main thread. */
    static void validateState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /** Whether this screen's playlist file (Audio528601_playlist.json) has been saved. */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath("Audio528601_playlist.json").exists();
    }

    /** Builds a playlist from the track arrays; cancel() stops it between tracks. */
    static class Builder {
        enum State {PENDING, RUNNING, DONE, CANCELLED}

        enum ExpanderState {NONE}

        volatile State state = State.PENDING;
        String id;
        String baseTrackUrl;
        String fileSignature;
        String name;
        String url;
        String description;
        String activityClassName;
        ExpanderState expanderState = ExpanderState.NONE;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        Builder(String id, String baseTrackUrl) {
            this.id = id;
            this.baseTrackUrl = baseTrackUrl;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", AudioItem.Type.of(i < types.length ? types[i] : "")));
            }
            return this;
        }

        /** The playlist, or null once cancelled. A playlist's id defaults to its name, as does its asset folder. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = name;
            playlist.url = url;
            playlist.description = description;
            playlist.baseTrackUrl = baseTrackUrl;
            playlist.fileSignature = fileSignature;
            playlist.activityClassName = activityClassName;
            playlist.expanderState = expanderState;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.DONE;
            return playlist;
        }
    }

    /** A playlist file: JSON text with the playlist, its tracks and the time it was saved. */
    static class Storage {
        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        long timestamp;
        private JSONObject json;

        Storage() {
        }

        Storage(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("url", playlist.url)
                        .put("description", playlist.description).put("folder", playlist.folder)
                        .put("baseTrackUrl", playlist.baseTrackUrl).put("fileSignature", playlist.fileSignature)
                        .put("activityClassName", playlist.activityClassName).put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("expanderState", playlist.expanderState.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the named file of the app's files; FileNotFoundException when there is none. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
