/*
 * Repeats a step on the main thread: posting task runs step and, while running stays true, posts
 * itself again after 500 ms. Clearing running ends the chain after the current run.
 */
package com.evderel.india.fullbass;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step every intervalMillis while running is set. */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkController(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
