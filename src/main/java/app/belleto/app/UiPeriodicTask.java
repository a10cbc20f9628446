/*
 * Repeats an action on a Handler. start() posts a tick, and each tick runs the action and reposts
 * itself after intervalMillis while running is set. stop() or close() clears the flag and removes
 * any pending tick.
 */
package app.belleto.app;

import android.os.Handler;

/** AutoCloseable Handler-backed periodic UI work with a deterministic idle state. */
final class UiPeriodicTask implements AutoCloseable {
    private final Handler handler;
    private final Runnable action;
    private final long intervalMillis;
    private final long initialDelayMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // running is checked both before and after the action, so a stop() called from inside
            // the action prevents the next repost.
            if (!running) return;
            action.run();
            if (running) handler.postDelayed(this, intervalMillis);
        }
    };

    UiPeriodicTask(Handler handler, Runnable action, long intervalMillis) {
        this(handler, action, intervalMillis, 0L);
    }

    UiPeriodicTask(Handler handler, Runnable action, long intervalMillis, long initialDelayMillis) {
        if (handler == null || action == null) {
            throw new IllegalArgumentException("Handler and periodic action are required.");
        }
        this.handler = handler;
        this.action = action;
        // An interval of zero or less becomes 1 ms, and a negative delay becomes 0, so reposts
        // never use a non-positive interval.
        this.intervalMillis = Math.max(1L, intervalMillis);
        this.initialDelayMillis = Math.max(0L, initialDelayMillis);
    }

    void start() {
        // Repeated start() calls do not begin a second tick chain.
        if (running) return;
        running = true;
        if (initialDelayMillis == 0L) handler.post(tick);
        else handler.postDelayed(tick, initialDelayMillis);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    boolean isRunning() { return running; }

    @Override public void close() {
        stop();
    }
}
