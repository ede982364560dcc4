/*
 * Runs MediaMetadataRetriever over the asset descriptor's byte range off the main thread and hands
 * the four tags to the listener in onPostExecute. When the data source is rejected, an array of
 * four nulls is passed on instead.
 */
package com.evderel.india.fullbass;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's title, album, artist and year. */
class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final LocalInfoListener listener;

    LocalInfoTask(LocalInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine reading to this asset's slice of the descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls keep onPostExecute's indexing valid; the listener gets null for every
            // tag.
            return new String[4];
        } finally {
            try {
                // Runs on success and failure alike; the descriptor is closed here, so the caller
                // must not reuse it.
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Title, album, artist and year, as LocalInfoListener takes them. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onComplete(tags[0], tags[1], tags[2], tags[3]);
    }
}
