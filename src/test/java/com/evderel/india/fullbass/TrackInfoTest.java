/*
 * Checks the track-info dialog against a local HTTP server that answers every path ending in .wav
 * with a bundled WAV file and every other path with one fixed status page, using status 503 for
 * paths starting with /down. Each test launches the app with a saved playlist of five entries,
 * switches entries 2 and 3 to live streams, drives it through host commands and reads the dialog
 * back from the rendered screen text.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private AndroidHost host;
    /**
     * Counts requests for non-WAV paths, so a test can show that a failing stream page was
     * requested once only.
     */
    private final AtomicInteger statusPages = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "<html><body>12,1,40,100,30,128,DJ Low - Sub Zero</body></html>".getBytes();
            if (path.endsWith(".wav")) {
                try (InputStream in = new FileInputStream("src/main/assets/Audio528601/playlist_969083_779295_528601/deep_pulse.wav")) {
                    body = in.readAllBytes();
                }
            } else {
                statusPages.incrementAndGet();
            }
            // The body is written even with 503, so the failure under test comes from the status
            // code alone.
            exchange.sendResponseHeaders(path.startsWith("/down") ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
        host.savePlaylist(1000, "low_rumble.wav", base + "remote.wav", base + "live", base + "down", "nosuch.wav");
        host.launch();
        // Entries 2 (base/live) and 3 (base/down) are marked live after launch, so their info
        // comes from the status page instead of audio tags.
        for (int live : new int[]{2, 3}) {
            host.service(AudioService.class).getPlaylist().getItem(live).type = AudioItem.Type.LIVE;
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Cuts the screen text from "dialog:" up to " [OK]", or returns an empty string when no dialog
     * is on screen.
     */
    private String dialog() {
        String screen = host.screen();
        return screen.contains("dialog:") ? screen.substring(screen.indexOf("dialog:"), screen.indexOf(" [OK]")) : "";
    }

    @Test
    public void aBundledTracksTagsAreShown() {
        host.run("context 6 0");
        assertEquals("dialog: [Track info] [Low Rumble] [Artist] [Full Bass] [Album] [Tones] [Year] [2024] [Description] [low_rumble.wav]", dialog());
    }

    @Test
    public void aRemoteTracksTagsAreReadFromItsUrl() {
        host.run("context 6 1");
        assertTrue(dialog(), dialog().startsWith("dialog: [Track info] [Deep Pulse] [Artist] [Full Bass] [Album] [Tones] [Year] [2025]"));
    }

    @Test
    public void aLiveStreamShowsItsServersFigures() {
        host.run("context 6 2");
        String lines = System.getProperty("line.separator");
        // The page's fields 12,1,40,100,30,128 appear as 12 listeners of 100, online, peak 40, max
        // 100 and 128 kbps; the fifth figure, 30, is not shown.
        assertTrue(dialog(), dialog().contains("[Stream] [Stream online" + lines + "Listeners: 12 of 100" + lines + "Peak listeners: 40"
                + lines + "Max listeners: 100" + lines + "Bitrate: 128 kbps]"));
        assertTrue(dialog(), dialog().contains(lines + lines + "DJ Low - Sub Zero]"));
    }

    @Test
    public void aStreamWhosePageFailsIsNotFetchedAgain() {
        host.run("context 6 3");
        assertTrue(dialog(), dialog().startsWith("dialog: [Track info] [" + host.activity.lastBad7HtmlUrl + "]"));
        host.run("context 6 3");
        // The second lookup of entry 3 must reuse the remembered failure, so the count stays at 1.
        assertEquals(1, statusPages.get());
        assertTrue(dialog().contains("/down]"));
    }

    @Test
    public void aTrackThatCantBeOpenedClosesTheProgressAndSaysSo() {
        host.run("context 6 4");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        List<Runnable> running = new ArrayList<>();
        // Queues background work instead of running it, so the progress dialog can be cancelled
        // before the lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        Menu menu = host.contextMenu(0);
        host.activity.onContextItemSelected(menu.getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // The queued lookup runs only after the cancel; its result must neither reopen a dialog
        // nor leave trackInfoTask set.
        running.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        assertNull(host.activity.trackInfoTask);
        assertEquals("", dialog());
    }

    @Test
    public void theDialogComesBackAfterARotation() {
        host.run("context 6 0");
        String shown = dialog();
        host.run("rotate");
        assertEquals(shown, dialog());
    }

    @Test
    public void statusPagesAreParsedAndBadOnesRefused() {
        // The first six comma-separated fields are read as numbers and the rest, commas included,
        // becomes the notes; "3,1,9" has too few fields and "a,b,…" is not numeric, so both give
        // null.
        ResultItem result = MetadataFetchTask.parse("<HTML><meta><BODY>3,0,9,50,2,64,Song, with comma</BODY></HTML>");
        assertEquals(3, result.currentListeners);
        assertEquals(0, result.online);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Song, with comma", result.getNotes());
        assertNull(MetadataFetchTask.parse("<html><body>3,1,9</body></html>"));
        assertNull(MetadataFetchTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
