package com.fq.orgenpesona;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread. The owner starts it by posting
 * tick and setting running; stop() ends it.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500;
    final Runnable tick;

    BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
