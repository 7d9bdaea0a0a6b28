/*
 * Calls a caller-given tick on the main thread every 500 ms through one Runnable that runs the
 * tick and then posts itself again; start and stop add and remove that single post, and the first
 * tick comes one interval after start.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a steady rate until stopped; the screens blink the paused time with it. */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposting only after the tick keeps exactly one pending post at a time, which is what stop
     * removes to end the chain.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running restarts the one loop, so the rate never doubles. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
