package com.cydevia.lagudadali;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread from the time runnable is first posted, until
 * stop() is called.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
