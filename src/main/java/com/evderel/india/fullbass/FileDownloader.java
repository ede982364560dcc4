/*
 * Runs each download request from the IntentService queue on its worker thread, writing the body
 * to a .part file beside the target and renaming it into place only when the stream ends without a
 * cancel, so a partial body is never written at the target path. Every outcome goes out through
 * LocalBroadcastManager via reply, which copies the request's identifying extras onto each
 * broadcast. Cancellation crosses threads through the shared cancelled set: onStartCommand adds a
 * URI on the main thread, the worker checks it before starting and between buffer reads, and the
 * queued CANCEL intent removes the URI once the worker reaches it.
 */
package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing UNACCEPTABLE_MIME_TYPES. Answers DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each echoing the request's URI, path, cache file and autoplay extras. The CANCEL action
 * stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.evderel.india.fullbass.extra.";
    private static final String CANCEL = "com.evderel.india.fullbass.FileDownloader.action.CANCEL";

    /**
     * URIs with a pending cancel; a concurrent set because onStartCommand writes it on the main
     * thread while onHandleIntent reads it on the worker thread.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, outside the queue, so a running download sees it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL intent is queued as well, so the mark is cleared only after every request
        // queued ahead of it has run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Reached after every request queued before this CANCEL has seen the mark; removing it
        // lets a later request for the same URI download again.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // A request that was still waiting in the queue is answered CANCELLED without touching the
        // network.
        if (cancelled.contains(uri)) {
            reply(intent, "CANCELLED", null);
            return;
        }
        reply(intent, "DOWNLOADING", null);
        // An existing target counts as done unless OVERWRITE is set; the caller still sees
        // DOWNLOADING, then DOWNLOADED.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply(intent, "DOWNLOADED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 206 gives 2 and passes, while 304 gives 3
            // and 404 gives 4, and both fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without its parameters, lower-cased: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg", so entries in the refused list must be lower-case to
            // match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[32768];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one read of up to
                    // 32768 bytes, and the buffer just read is dropped.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per buffer written, carrying the running byte count.
                    Intent progress = reply(intent, "PROGRESS", null);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Checked again because the loop can end by break or reach end of stream just after a
            // cancel; either way the .part file is discarded.
            if (cancelled.contains(uri)) {
                part.delete();
                reply(intent, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                reply(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure inside the try, such as a malformed URL, a refused type or a failed
            // rename, deletes the partial file and reports the exception's message.
            part.delete();
            reply(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends a reply (PROGRESS is only built, for the caller to add its figures and send). */
    private Intent reply(Intent request, String action, String errorMessage) {
        // The action is the fixed prefix plus the reply kind, e.g. the prefix followed by
        // "DOWNLOADED".
        Intent result = new Intent("com.evderel.india.fullbass.FileDownloader.broadcast." + action);
        // Echoes the request's identity so a receiver can match each reply to its track; an extra
        // the request lacks is copied as null.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            result.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        if (errorMessage != null) {
            result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        // PROGRESS is returned unsent so the caller can add the byte counts first; every other
        // kind is sent here.
        if (!"PROGRESS".equals(action)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        return result;
    }
}
