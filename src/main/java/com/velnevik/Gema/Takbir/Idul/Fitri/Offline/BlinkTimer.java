/*
 * Built on the main thread, the Handler binds to that thread's looper. Each tick reposts itself
 * 500 ms after running, and stop removes the pending tick, which ends the chain.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.os.Handler;

/**
 * Runs a Runnable on the main thread every half second between start and stop.
 */
public class BlinkTimer {
    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes after 500 ms, not at once; the running check stops a second
            // start from doubling the ticks.
            handler.postDelayed(tick, 500);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
