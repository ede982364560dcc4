/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message on the
 * activity.
 */
package com.evderel.india.fullbass;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio528601 activity;

    TrackInfoErrorToast(Audio528601 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
