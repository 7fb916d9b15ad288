/*
 * Repeats a given Runnable on the main looper every 500 ms, the first time after a 500 ms delay,
 * until stop is called.
 */
package com.pelvario.chinesenew.yearsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms between start and stop.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // If tick itself calls stop, the repost after it finds running false on its next run
            // and ends.
            if (running) {
                tick.run();
                handler.postDelayed(this, 500);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running would double the loop, so it is ignored.
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
