/*
 * Checks how the playlist manager service loads, rebuilds and saves the stored playlist by
 * recording each local status broadcast and comparing the sequence. A receiver registered before
 * each test turns every broadcast into its action's last part plus any STATUS extra, for example
 * "PLAYLIST_NOT_LOADED STALE". Tests seed a saved playlist through the host, launch the screen or
 * send intents to the service, settle queued work, and then read the saved file back through
 * Playlist.Storage.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.evderel.india.fullbass.Audio528601.PlaylistManager.";
    private static final String EXTRA = "com.evderel.india.fullbass.PlaylistManager.extra.";
    private AndroidHost host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent without categories still matches a filter that lists one, so broadcasts sent
        // without the default category are recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX plus 10 skips the ten-character "broadcast." segment, leaving names like
                // ERROR; the status, when present, follows after a space.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Playlist saved() throws IOException {
        Playlist.Storage storage = new Playlist.Storage();
        // Builds a fresh Playlist from the stored file, so assertions see what was written to
        // disk, not the service's copy.
        storage.load(host.app, "Audio528601_playlist.json");
        return new Playlist(storage, host.app);
    }

    private void send(String action, String filename) {
        // The intent names the manager class explicitly and carries the file name; settle lets the
        // started work finish before send returns.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio528601_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        host.app.startService(intent);
        host.settle();
    }

    private Menu optionsMenu() {
        // The menu is rebuilt on each call, so its items reflect the current saved state.
        Menu menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void aFreshSavedPlaylistReplacesTheList() throws Exception {
        host.savePlaylist(1000, "one.wav", "two.wav");
        // The repeat preference written before launch is expected to reach the service along with
        // the loaded list.
        host.app.getSharedPreferences("com.evderel.india.fullbass.AudioActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        host.launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertTrue(host.screen(), host.screen().contains("row 0: one.wav  \nrow 1: two.wav  \ntrack:"));
        assertTrue(host.service(AudioService.class).getPlaylist().matches(saved()));
    }

    @Test
    public void aStalePlaylistIsRebuiltFromTheResourceArraysAndSaved() throws Exception {
        // An age of 25 hours in milliseconds makes the saved list stale, so it is rebuilt from the
        // four resource tracks, expanded and saved, and SAVED becomes the stored status.
        host.savePlaylist(25L * 3600 * 1000, "one.wav");
        host.launch();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertTrue(host.screen(), host.screen().contains("row 3: Full Bass Radio  \n"));
        assertEquals(4, saved().size());
        assertEquals(PlaylistStatus.SAVED, Audio528601_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void aMissingPlaylistIsRebuiltWhenTheScreenComesBack() throws Exception {
        host.savePlaylist(1000, "one.wav");
        host.launch();
        host.controller.pause().stop();
        host.settle();
        // The file is deleted while the screen is stopped, so the restart reports NOT_FOUND and
        // rebuilds four tracks.
        host.app.getFileStreamPath("Audio528601_playlist.json").delete();
        host.run("restart");
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertEquals(4, saved().size());
    }

    @Test
    public void leavingTheScreenSavesThePlaylist() throws Exception {
        host.savePlaylist(1000, "low_rumble.wav", "deep_pulse.wav");
        host.launch();
        host.run("tap 1");
        // Stopping the screen after row 1 was tapped should save the list with current index 1.
        host.controller.pause().stop();
        host.settle();
        assertEquals(1, saved().getCurrentIndex());
    }

    @Test
    public void refreshShowsOnlyForASavedPlaylistAndSpinsWhileItRebuilds() throws Exception {
        host.launch();
        // There is no refresh item until a saved playlist exists. Once it is selected, an action
        // view spins while the rebuild is queued, and settle removes it after four tracks are
        // saved and shown.
        assertNull(optionsMenu().findItem(R.id.refresh));
        host.savePlaylist(1000, "one.wav");
        host.run("rotate");
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        host.activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(4, saved().size());
        assertTrue(host.screen().contains("row 3: Full Bass Radio"));
    }

    @Test
    public void theServiceGetsTheRebuiltTracksWhileTheScreenIsAway() throws Exception {
        host.savePlaylist(1000, "one.wav");
        host.launch();
        // The screen is stopped before settle, so the rebuilt four tracks must reach the service
        // without the screen.
        host.activity.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        host.controller.pause().stop();
        host.settle();
        assertEquals(4, host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio528601_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", null).build());
        Audio528601_PlaylistManager manager = host.service(Audio528601_PlaylistManager.class);
        // CANCEL is delivered before finishWork and settle, and the only broadcast expected is
        // ERROR CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.EXPAND"), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        host.finishWork(manager);
        host.settle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
    }

    @Test
    public void loadAndExpandErrorsAreReported() throws Exception {
        // Unparsable content, an empty file name and expanding the broken file give three failures
        // in that order, and no saved playlist exists afterwards.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        send("LOAD", "broken.json");
        send("LOAD", "");
        send("EXPAND", "broken.json");
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING, ERROR ERROR_EXPANDING]", broadcasts.toString());
        assertFalse(Playlist.hasSavedPlaylist(host.app));
    }
}
