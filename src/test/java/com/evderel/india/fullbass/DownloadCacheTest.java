/*
 * Exercises the download cache behind the track rows' context menus against a local HTTP server.
 * Each test starts from a saved playlist whose rows 1 to 4 point at that server. The server
 * answers any path ending in .wav with a bundled WAV asset and anything else with a small HTML
 * page, and it returns 404 when the path contains "missing". Tests drive the screen through host
 * commands, or pick menu items directly, and then read the outcome from the cache service, the
 * files it wrote and the foreground notification.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    private HttpServer server;
    private AndroidHost host;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = new java.io.FileInputStream("src/main/assets/Audio528601/playlist_969083_779295_528601/deep_pulse.wav")) {
                body = path.endsWith(".wav") ? in.readAllBytes() : "<html></html>".getBytes();
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/html; charset=utf-8");
            // The declared length equals body.length because the body is written in one piece; a
            // 404 still sends a body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
        // The url helper lists the same five tracks in the same order, so its index is the row
        // number used by pick and the context commands; row 2 gets HTML and row 3 a 404.
        host.savePlaylist(1000, "low_rumble.wav", base + "bass.wav", base + "page.html", base + "missing.wav", base + "sub.wav");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Looks up the row's URL in the cache service, so after a relaunch it reflects what the
     * service reloaded.
     */
    private CacheItem cached(int track) {
        return cacheService().getItem(url(track));
    }

    private String url(int track) {
        return new String[]{"low_rumble.wav", base + "bass.wav", base + "page.html", base + "missing.wav", base + "sub.wav"}[track];
    }

    /** Picks a row's context-menu item without letting anything run yet. */
    private void pick(int group, int row) {
        // Items are matched by group id rather than position; if several items share the group,
        // each one is selected.
        Menu menu = host.contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                host.activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void aDownloadIsRecordedWithItsFileWhileANotificationShows() {
        host.launch();
        pick(12, 1);
        // Checked before settle, so this is the title shown while the download has not yet run.
        assertEquals("Downloading", shadowOf(shadowOf(cacheService()).getLastForegroundNotification()).getContentTitle());
        host.settle();
        CacheItem item = cached(1);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // 32122 is the byte count the test expects for the served asset, showing that the whole
        // body landed at the recorded path.
        assertEquals(32122, new File(item.path).length());
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        host.launch();
        host.run("context 11 1");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(base + "bass.wav", player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        host.launch();
        pick(12, 1);
        // The cancel pick reaches the download while it is still queued, so it is expected to end
        // CANCELLED with no file flag.
        pick(13, 1);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cached(1).status);
        assertFalse(cached(1).downloaded);
    }

    @Test
    public void aCachedFileCanBeDeletedAndAPositionReset() {
        host.launch();
        host.run("context 12 1");
        // The path is kept first so the test can check that the file itself is deleted, not only
        // the flag.
        String path = cached(1).path;
        host.run("context 19 1");
        assertFalse(new File(path).exists());
        assertFalse(cached(1).downloaded);
        host.run("tap 1");
        // Two seconds of play followed by a stop should store a progress of at least 2000 for the
        // row; group 18 then resets it to 0.
        host.wait(2000);
        host.run("menu stop");
        assertTrue(cached(1).progress >= 2000);
        host.run("context 18 1");
        assertEquals(0, cached(1).progress);
    }

    @Test
    public void downloadsAndTheLastChangeAreStillKnownInANewProcess() {
        host.launch();
        host.run("context 12 1");
        host.run("context 12 4");
        host.run("context 19 1");
        // After the relaunch, row 1's last change was a delete, so it is READY without a file,
        // while row 4 keeps its file.
        host.run("relaunch");
        assertEquals(CacheItem.Status.READY, cached(1).status);
        assertFalse(cached(1).downloaded);
        assertTrue(cached(4).downloaded);
        assertEquals(32122, new File(cached(4).path).length());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeletedAndAMissingOneMarked() throws Exception {
        host.launch();
        // The old file is absent at first; after it is written, the relaunch should merge its
        // entry into the cache and delete it.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio528601_cache.dat"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemFlag("http://old.invalid/a.wav", true);
        old.setItemPath("http://old.invalid/a.wav", "/old/a.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Audio528601_cache.dat")))) {
            old.write(out);
        }
        host.run("relaunch");
        assertTrue(cacheService().isItemCached("http://old.invalid/a.wav"));
        assertFalse(host.app.getFileStreamPath("Audio528601_cache.dat").exists());
    }

    @Test
    public void aDownloadedFlagWhoseFileIsGoneIsCleared() {
        host.launch();
        host.run("context 12 1");
        new File(cached(1).path).delete();
        host.run("restart");
        assertFalse(cached(1).downloaded);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.launch();
        // A DOWNLOADED broadcast that names another cache file should be stored in that file, not
        // in the running service's map.
        Intent done = new Intent("com.evderel.india.fullbass.FileDownloader.broadcast.DOWNLOADED");
        done.putExtra("com.evderel.india.fullbass.extra.FROM_URI", "http://elsewhere.invalid/b.wav");
        done.putExtra("com.evderel.india.fullbass.extra.TO_PATH", "/somewhere/b.wav");
        done.putExtra("com.evderel.india.fullbass.extra.AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        host.settle();
        assertFalse(cacheService().hasItem("http://elsewhere.invalid/b.wav"));
        try (java.io.DataInputStream in = new java.io.DataInputStream(host.app.openFileInput("other.dat"))) {
            assertEquals("/somewhere/b.wav", AudioCacheMap.read(in).getItemPath("http://elsewhere.invalid/b.wav"));
        }
    }

    @Test
    public void refusedAndFailedDownloadsEndInErrorAndReleaseTheForeground() {
        host.launch();
        // Both failing picks are queued before one settle; each should end in ERROR, leave no file
        // and release the foreground.
        pick(12, 2);
        pick(12, 3);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cached(2).status);
        assertEquals(CacheItem.Status.ERROR, cached(3).status);
        assertFalse(new File(cached(2).path).exists());
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void nothingIsQueuedOffline() {
        host.launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline, so the request should create
        // no entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.run("context 12 1");
        assertFalse(cacheService().hasItem(url(1)));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }
}
