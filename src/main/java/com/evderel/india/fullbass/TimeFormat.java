/*
 * Formats playback positions for display, with negative input clamped to zero.
 */
package com.evderel.india.fullbass;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        // E.g. 3,725,000 ms is 3725 s and gives 1:02:05; 125,000 ms takes the short form 2:05,
        // with minutes unpadded.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
