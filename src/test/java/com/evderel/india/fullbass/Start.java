package com.evderel.india.fullbass;

import android.content.ContentUris;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app's start under Robolectric: opens the audio screen and prints it, then runs the commands
 * of -Ddo (separated by ';') and prints the screen after each. -Dplaylist=FILE first puts FILE in
 * place as the saved playlist. The window is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            Files.copy(Paths.get(playlist), host.app.getFileStreamPath("Audio528601_playlist.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        host.launch();
        System.out.print(host.screen());
        for (String command : System.getProperty("do", "").split(";")) {
            if (!command.isBlank()) {
                System.out.println("> " + command.trim());
                host.run(command);
                System.out.print(host.screen());
            }
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            System.out.println("default sound " + type + ": " + sound + (sound != null ? " = " + host.mediaStore.entries.get((int) ContentUris.parseId(sound) - 1) : ""));
        }
        java.io.File saved = host.app.getFileStreamPath("Audio528601_playlist.json");
        System.out.println("playlist manager: " + Audio528601_PlaylistManager.getStoredStatus(host.app)
                + (saved.exists() ? ", saved playlist: " + new String(Files.readAllBytes(saved.toPath())) : ", no saved playlist"));
        System.out.println(host.writePng("target/screen.png") ? "window drawn to target/screen.png" : "window not drawn here");
    }
}
