/*
 * Handles one request at a time on the IntentService worker thread. It opens the app-private file
 * named by the FILENAME extra, rebuilds the map with AudioCacheMap.read and registers it with
 * AudioCacheService under that same name. The outcome goes back as a local broadcast whose action
 * ends in the reply word.
 */
package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) into a map registered under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.evderel.india.fullbass.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String reply;
        // try-with-resources closes the stream on every path, including both error replies.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        Intent result = new Intent("com.evderel.india.fullbass.AudioCacheLoader.broadcast." + reply);
        result.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, false when absent, so the receiver decides what to
        // do with the loaded map.
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
