package com.evderel.india.fullbass;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The host's tag reader for a URL: it reads the tags from the data the URL serves, as a device does. */
@Implements(MediaMetadataRetriever.class)
public class RemoteTagReader extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        try (InputStream in = new URL(uri).openStream()) {
            Map<Integer, String> tags = new HashMap<>();
            AndroidHost.readWav(in.readNBytes(1 << 20), tags);
            AndroidHost.addTags(uri, tags);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read " + uri, e);
        }
        super.setDataSource(uri, headers);
    }
}
