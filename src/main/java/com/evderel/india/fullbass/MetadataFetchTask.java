/*
 * Fetches the stream's 7.html page on a background thread, parses its comma-separated figures and
 * passes a ResultItem to the listener on the main thread. A failure is reported through onStatus
 * first, then onComplete receives ResultItem.none(): code -1 when the page can't be fetched, -3
 * when it can't be parsed.
 */
package com.evderel.india.fullbass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast server's 7.html status page for a live stream's URL: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, current song.
 */
class MetadataFetchTask extends TrackInfoTask<String, ResultItem> {
    private final RemoteTrackInfoListener listener;

    MetadataFetchTask(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AudioItem.normalizeUrl(url) + "/7.html").openConnection();
            // The server sends the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // onStatus is called here on the background thread, before onComplete runs on the main
            // thread.
            listener.onStatus(url, -1);
            return ResultItem.none();
        }
        ResultItem result = parse(page);
        if (result == null) {
            listener.onStatus(url, -3);
            return ResultItem.none();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        listener.onComplete(result);
    }

    /** The figures of a 7.html page, or null when it doesn't hold them. */
    static ResultItem parse(String page) {
        // Case-insensitive and across newlines, drops everything up to the opening body tag and
        // from the closing one on, leaving e.g. "12,1,40,100,30,128,Song, Title".
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title in the last field: the example splits
        // into seven fields, the last being "Song, Title".
        String[] fields = body.split(",", 7);
        // Six numeric fields are required; the song field is optional and becomes "" when absent.
        if (fields.length < 6) {
            return null;
        }
        try {
            ResultItem result = new ResultItem();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            // listenerLimit repeats the max-listeners figure.
            result.listenerLimit = result.maxListeners;
            // The fifth field is parsed only so that a non-numeric value rejects the page; its
            // value is dropped.
            Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.notes = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
