/*
 * Repeats a caller's action on the main looper at a fixed interval: each tick runs the action and
 * then posts itself again, so ticks go on until stop() removes the pending post.
 */
package com.mivorio.dev661033.app964542;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after the action means each delay starts when the action returns, so a
                // slow action stretches the period.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Runs the first tick at once; a running timer starts over.
     */
    public void start() {
        // Removing first keeps a second start() from leaving two self-reposting chains, which
        // would double the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
