package com.evderel.india.fullbass;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here. The app's ad network is "none", so there
 * is no ad unit.
 */
final class AdHelper {
    private AdHelper() {
    }

    static String getAdUnit(Activity activity) {
        return null;
    }
}
