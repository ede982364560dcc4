/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi, using the
 * current application's ConnectivityManager so that no Context argument is needed.
 */
package com.evderel.india.fullbass;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the device's ConnectivityManager, reached through the running application. */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        // A missing application or manager gives null, which both checks read as offline.
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
