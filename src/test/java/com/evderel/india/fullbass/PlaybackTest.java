/*
 * Drives playback through the launched screen and checks both the audio service's state and the
 * rendered text, then tests the playlist's advance, shuffle and matching rules on their own. Each
 * test launches a fresh host and fetches the service once, so screen commands and assertions act
 * on that one instance. Timed expectations depend on host.wait advancing playback; the screen
 * reports Deep Pulse as lasting 0:04.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new AndroidHost();
        host.launch();
        service = host.service(AudioService.class);
    }

    private String screen() {
        return host.screen();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheScreenFollows() {
        host.run("tap 1");
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // After 1.5 s the time reads 0:01 because the display shows whole seconds.
        host.wait(1500);
        String screen = screen();
        assertTrue(screen, screen.contains("row 1: Deep Pulse  Playing\n"));
        assertTrue(screen, screen.contains("track: Deep Pulse\ntime: 0:01 / 0:04\n"));
        assertTrue(screen, screen.contains("button: pause\n"));
    }

    @Test
    public void pauseResumesWithPlayAndStopReturnsToTheStart() {
        host.run("tap 0");
        host.run("click pause");
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(screen().contains("button: play\n"));
        host.run("click play");
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        host.run("menu stop");
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(screen(), screen().contains("time: 0:00 / ") && screen().contains("button: play\n"));
    }

    @Test
    public void previousAndNextPlayWhileThePlaylistPlaysAndOtherwiseOnlyMoveTheList() {
        // With nothing playing, next is expected to leave the player Stopped and only mark row 0
        // as current.
        Playlist other = new Playlist.Builder("other", null).build();
        service.setPlaylist(other);
        host.run("click next");
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(screen(), screen().contains("row 0: Low Rumble  current\n"));
        host.run("tap 1");
        host.run("click next");
        // From row 1, next plays Bass Drop; two prev clicks go back through Deep Pulse to Low
        // Rumble, with playback running throughout.
        assertEquals("Bass Drop", service.getCurrentItem().title);
        host.run("click prev");
        host.run("click prev");
        assertEquals("Low Rumble", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        host.run("tap 1");
        // The seek value is in milliseconds: 2500 gives position 2500 and a 0:02 display.
        host.run("seek 2500");
        assertEquals(2500, service.getPosition());
        assertTrue(screen(), screen().contains("time: 0:02 / 0:04\n"));
    }

    @Test
    public void shuffleIsToggledKeptAndFollowedByNext() throws Exception {
        host.run("click indicator_shuffle");
        // The toggle is persisted under PLAYLIST_MODE in the AudioActivity preferences.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.evderel.india.fullbass.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
        host.run("tap 0");
        Playlist playlist = service.getPlaylist();
        assertEquals(4, playlist.shuffleOrder.size());
        // The expected next track is the entry after index 0 in shuffleOrder, wrapping with % 4:
        // for example [2,0,3,1] gives 3, and [3,1,2,0] wraps around to 3.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 4);
        host.run("click next");
        assertEquals(next, playlist.getCurrentIndex());
        host.run("menu shuffle_mode_off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        host.run("menu shuffle_mode_on");
        // The shuffle mode must survive a restart and a rotation, and it is read back from the
        // service.
        host.run("restart");
        host.run("rotate");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesAndDecidesWhatFollowsATracksEnd() {
        host.run("click indicator_repeat");
        // Under ONE_TRACK the same track is expected to still be current after 3.2 s; after the
        // second click, ALL_TRACKS, another 3 s should bring Deep Pulse.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.run("tap 0");
        host.wait(3200);
        assertEquals("Low Rumble", service.getCurrentItem().title);
        host.run("click indicator_repeat");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.wait(3000);
        assertEquals("Deep Pulse", service.getCurrentItem().title);
        host.run("menu repeat_mode_off");
        assertEquals("OFF", host.app.getSharedPreferences("com.evderel.india.fullbass.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
    }

    @Test
    public void shareSendsTheListeningToTextAndGoToCurrentTrackShowsItsToast() {
        host.run("tap 0");
        host.run("menu share");
        assertTrue(screen().contains("started: android.intent.action.SEND Listening to Low Rumble\n"));
        // Group 4 on row 2 shares that row's track, not the one that is playing.
        host.run("context 4 2");
        assertTrue(screen().contains("started: android.intent.action.SEND Listening to Bass Drop\n"));
        host.run("menu goto_current_track");
        assertTrue(screen().contains("toast: No track is playing\n"));
    }

    @Test
    public void aRowsContextMenuPlaysPausesAndStops() {
        // Groups 14, 16, 15 and 17 are expected to play, pause, resume and stop a row; stopping
        // row 1 while row 0 plays leaves playback running, but stopping row 0 ends it.
        host.run("context 14 2");
        assertEquals("Bass Drop", service.getCurrentItem().title);
        host.run("context 14 0");
        host.run("context 16 0");
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        host.run("context 15 0");
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        host.run("context 17 1");
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        host.run("context 17 0");
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void theScreenComesBackAfterARotation() {
        host.run("tap 1");
        host.run("rotate");
        String screen = screen();
        assertTrue(screen, screen.contains("row 1: Deep Pulse  Playing\n") && screen.contains("track: Deep Pulse\n"));
        assertTrue(screen, screen.contains("button: pause\n"));
    }

    @Test
    public void anAutoPlayTrackOfTheLaunchPlaysOnceAndNotAgainAfterARotation() {
        // The default launch is torn down and replaced by one whose intent carries AutoPlayTrack
        // 1; after row 0 is tapped, the rotation must not start track 1 again.
        host.controller.pause().stop().destroy();
        host.controller = Robolectric.buildActivity(Audio528601.class, new Intent(host.app, Audio528601.class).putExtra("AutoPlayTrack", 1)).setup();
        host.activity = host.controller.get();
        host.settle();
        assertEquals("Deep Pulse", service.getCurrentItem().title);
        host.run("tap 0");
        host.run("rotate");
        assertEquals("Low Rumble", service.getCurrentItem().title);
    }

    @Test
    public void aPlaylistAdvancesByItsRepeatMode() {
        Playlist playlist = new Playlist.Builder("id", null).addTracks(new String[]{"a", "b"}, new String[0], new String[0], new String[0]).build();
        // A manual advance on a new two-track list lands on 0. From the last index, a completed
        // track returns false under the default mode, while a manual advance wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 0 on completion, ALL_TRACKS wraps 1 to 0, and previous from 0
        // wraps back to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void theShuffleOrderHoldsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = new Playlist.Builder("id", null).addTracks(new String[]{"a", "b", "c", "d", "e"}, new String[0], new String[0], new String[0]).build();
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        // Shuffling from index 3 puts 3 first, and the sorted order must equal 0..4, so every
        // track appears exactly once.
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        Integer[] order = playlist.shuffleOrder.toArray(new Integer[0]);
        Arrays.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), Arrays.asList(order));
    }

    @Test
    public void playlistsMatchByIdAndName() {
        Playlist a = new Playlist.Builder("id", null).build();
        Playlist b = new Playlist.Builder("id", null).addTracks(new String[]{"x"}, new String[0], new String[0], new String[0]).build();
        // An empty list and a one-track list with the same id match, so tracks are not compared;
        // null and a different id do not match.
        assertTrue(a.matches(b));
        assertFalse(a.matches(null));
        assertNotEquals(true, a.matches(new Playlist.Builder("other", null).build()));
    }
}
