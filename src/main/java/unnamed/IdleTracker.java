package unnamed;

import android.os.SystemClock;

import java.util.function.Consumer;

/**
 * Tells whether the app has been idle: no activity recorded (state.lastActivityAt) for timeoutMs
 * of elapsed realtime. Whoever records activity writes state.lastActivityAt under the state's lock
 * and then calls refresh(); refresh() tells the listener each time the idle verdict changes.
 */
public final class IdleTracker {
    public final Object state = new IdleState();
    public final long timeoutMs;
    public final Consumer<Boolean> listener;
    private boolean idle;

    public IdleTracker(long timeoutMs, Consumer<Boolean> listener) {
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    /** The clock the activity times are taken on, with the same fallback the writers use. */
    public static long now() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            return System.nanoTime() / 1000000L;
        }
    }

    /** Idle as of the last refresh. */
    public synchronized boolean isIdle() {
        return idle;
    }

    /** Works out the idle verdict from the last activity and tells the listener on a change. */
    public void refresh() {
        IdleState activity = (IdleState) state;
        long last;
        synchronized (activity) {
            last = activity.lastActivityAt;
        }
        boolean nowIdle = last < 0L || now() - last >= timeoutMs;
        boolean changed;
        synchronized (this) {
            changed = nowIdle != idle;
            idle = nowIdle;
        }
        if (changed) {
            listener.accept(nowIdle);
        }
    }
}
