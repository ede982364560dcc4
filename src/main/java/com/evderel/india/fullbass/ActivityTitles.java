/*
 * Maps a position in the activity-class array to that activity's title string resource, giving an
 * empty string when there is none.
 */
package com.evderel.india.fullbass;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The title string of the activity at index in R.array.activity_000_classes, or "". */
    static String getTitleForIndex(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no string resource is named, for a class X,
        // X_activity_title.
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
