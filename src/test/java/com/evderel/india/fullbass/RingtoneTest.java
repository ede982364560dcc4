/*
 * Sets a row's track as the ringtone, notification or alarm sound from its context menu and checks
 * the result in the host's media store. Each request passes a write-settings check and a
 * permission prompt, both answered by host commands. The new default sound must point at a media
 * store entry whose file has the asset's full length and the matching type flag.
 */
package com.evderel.india.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AndroidHost host;

    @Before
    public void launch() {
        host = new AndroidHost();
        host.launch();
    }

    /**
     * Maps the default URI's id to a list index (id 1 is index 0), then checks the copied file's
     * folder and name, its 32122 bytes and the flag.
     */
    private void assertDefault(int type, String file, String flag) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues entry = host.mediaStore.entries.get((int) ContentUris.parseId(sound) - 1);
        assertTrue(entry.getAsString(MediaStore.MediaColumns.DATA).endsWith(file));
        assertEquals(32122, new File(entry.getAsString(MediaStore.MediaColumns.DATA)).length());
        assertTrue(entry.getAsBoolean(flag));
    }

    @Test
    public void eachKindOfSoundIsSetFromTheContextMenu() {
        // With settings denied, the dialog's OK is pressed, and only after settings and then the
        // permission are allowed is the ringtone expected to be set.
        host.run("settings deny");
        host.run("context 1 1");
        host.run("button ok");
        host.run("settings allow");
        host.run("permission allow");
        assertDefault(RingtoneManager.TYPE_RINGTONE, "/Ringtones/deep_pulse.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        host.run("context 2 1");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "/Notifications/deep_pulse.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        host.run("context 3 1");
        assertDefault(RingtoneManager.TYPE_ALARM, "/Alarms/deep_pulse.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aRefusedPermissionLeavesEverythingAsItWasUntilAskedAgainAndGranted() {
        // A denied permission and a cancelled settings dialog must leave both defaults null and
        // the media store empty; a later request succeeds once settings and the permission are
        // allowed.
        host.run("context 2 0");
        host.run("permission deny");
        host.run("settings deny");
        host.run("context 3 0");
        host.run("button cancel");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertTrue(host.mediaStore.entries.isEmpty());
        host.run("settings allow");
        host.run("context 2 1");
        host.run("permission allow");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "/Notifications/deep_pulse.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() {
        // Each refusal is checked by its toast: a phoneless device for the ringtone, row 3's live
        // stream for the notification, and removed external storage for the alarm; none of them
        // adds an entry.
        host.run("context 1 0");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.run("permission allow");
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        host.run("context 2 3");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.run("context 3 0");
        assertEquals("No external storage to keep the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(host.mediaStore.entries.isEmpty());
    }
}
