/*
 * Runs a task every half second on the main thread. start posts the first tick one interval later,
 * each tick runs the task and posts itself again, and stop removes the pending tick.
 */
package com.miritix.alanjackson;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task twice a second on the main thread between start and stop.
 */
class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) { this.task = task; }

    void start() {
        // The flag stops a second start from posting a second tick chain, which would double the
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
