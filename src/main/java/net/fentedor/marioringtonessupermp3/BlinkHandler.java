package net.fentedor.marioringtonessupermp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period between start() and stop(); the screens use it
 * to blink the time while playback is paused.
 */
public class BlinkHandler {
    private static final long BLINK_PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, BLINK_PERIOD_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again restarts the period instead of adding a second loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, BLINK_PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
