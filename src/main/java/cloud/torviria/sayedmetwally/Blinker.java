package cloud.torviria.sayedmetwally;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, for example to blink the play time while
 * paused.
 */
final class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every 500 ms. Calling it again restarts the cycle. */
    void startBlinking() {
        handler.removeCallbacks(tick);
        tick.run();
    }

    /** Stops the repeats. The task's last effect stays as it is. */
    void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
