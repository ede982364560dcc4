package com.evderel.india.fullbass;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. The app's ad network is "none", so
 * nothing is loaded and the ad layout stays empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
