/*
 * Reads the player type from private shared preferences, defaulting to STREAM; a stored name that
 * isn't a PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.evderel.india.fullbass;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.evderel.india.fullbass.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
