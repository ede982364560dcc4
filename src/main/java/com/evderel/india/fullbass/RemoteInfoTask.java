/*
 * Follows LocalInfoTask's flow, but MediaMetadataRetriever opens the URL itself on the background
 * thread with an empty header map, and readTags supplies the four values.
 */
package com.evderel.india.fullbass;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's title, album, artist and year from its URL. */
class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final LocalInfoListener listener;

    RemoteInfoTask(LocalInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls on any RuntimeException, such as setDataSource failing to open the URL,
            // so the listener gets null tags.
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onComplete(tags[0], tags[1], tags[2], tags[3]);
    }
}
