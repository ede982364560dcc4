/*
 * Serves one request at a time on the IntentService worker thread. onHandleIntent reads the audio
 * item, its asset folder and the sound kind from extras keyed by PREFIX, and picks the public
 * folder for that kind. It then copies the track there through open, registers the copy in the
 * media store and sets it as the system default for that kind. Success and any caught IOException
 * or RuntimeException each end in one local broadcast: RINGTONE_SET carrying the kind, or ERROR
 * carrying the message.
 */
package com.evderel.india.fullbass;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage in the folder for its kind of sound, adds it to the media
 * store flagged as that kind, and makes it the default ringtone, notification or alarm sound.
 * Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers must build every extra key and action name as PREFIX plus AUDIO_ITEM, AUDIO_FOLDER,
     * RINGTONE_TYPE, RINGTONE_SET, ERROR or ERROR_MESSAGE.
     */
    private static final String PREFIX = "com.evderel.india.fullbass.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone; below, any value other than ringtone or
        // notification picks the alarms folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder can't be made, opening the output
            // file throws and the request ends in ERROR.
            dir.mkdirs();
            // The file is named after the URL's last path segment, e.g. "tracks/bell.mp3" gives
            // bell.mp3; the title is used only when the URL has none, and an existing file of that
            // name is overwritten.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name != null ? name : item.title);
            // Both streams close on leaving the block, also when the copy fails, so the media
            // store only sees a finished file.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[32768];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension; for an unknown extension
            // guessContentTypeFromName yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The path decides which volume's content URI is used; a null insert result is turned
            // into an IOException so it takes the ERROR path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // Writing the default needs the right to change system settings; without it a
            // SecurityException, a RuntimeException, leads to ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent from the worker thread; LocalBroadcastManager delivers it to receivers on the main
        // thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A bundled asset from the playlist's folder, the downloaded copy, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Local items come from the APK assets, under the folder when one is given, e.g. folder
        // "sounds" and url "bell.mp3" open sounds/bell.mp3.
        if (item.isLocal()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Remote items use the copy from the audio_cache.dat cache only when the cache knows the
        // URL and the file is still on disk; otherwise the URL is fetched directly.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isItemCached(item.url) && new File(cache.getItemPath(item.url)).exists()) {
            return new FileInputStream(cache.getItemPath(item.url));
        }
        return new URL(item.url).openStream();
    }
}
