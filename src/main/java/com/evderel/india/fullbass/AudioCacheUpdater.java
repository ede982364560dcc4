package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME, which is saved. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.evderel.india.fullbass.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cache service starts this as a foreground service, which must say so before it ends.
        startForeground(R.id.audio_cache_file_notification, AudioCacheService.fileNotification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String reply = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        Intent result = new Intent("com.evderel.india.fullbass.AudioCacheUpdater.broadcast." + reply);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
