package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the map registered under FILENAME to that file, and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.evderel.india.fullbass.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cache service starts this as a foreground service, which must say so before it ends.
        startForeground(R.id.audio_cache_file_notification, AudioCacheService.fileNotification(this));
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "ERROR";
        if (map != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.evderel.india.fullbass.AudioCacheSaver.broadcast." + reply);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
