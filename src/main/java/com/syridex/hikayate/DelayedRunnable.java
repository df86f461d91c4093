package com.syridex.hikayate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again on the main thread, every delayMillis, while running is true.
 */
final class DelayedRunnable {
    /** Posts the ticks. */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** True while ticks are being posted. */
    boolean running;
    /** Time between two ticks. */
    long delayMillis = 500;
    /** One tick: runs the wrapped runnable and posts the next tick while running. */
    final Runnable tickRunnable;

    DelayedRunnable(final Runnable runnable) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();

                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Removes the pending tick and clears running, so the ticks can be started again.
     */
    void stop() {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }
}
