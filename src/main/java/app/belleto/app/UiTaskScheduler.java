/*
 * Posts immediate and delayed Runnables on a Handler and tracks each pending one by object
 * identity. Scheduling the same Runnable again replaces its pending run, and remove() or close()
 * cancels it. Every run passes through runIfAlive, which skips the action once the scheduler is
 * closed or the Activity is finishing or destroyed. The instance lock guards the tracking map and
 * the closed flag.
 */
package app.belleto.app;

import android.app.Activity;
import android.os.Handler;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Lifecycle-bound UI scheduler keyed by Runnable identity.
 */
public final class UiTaskScheduler implements AutoCloseable {
    private final Activity activity;
    private final Handler handler;
    private final Map<Runnable, Runnable> scheduled = new IdentityHashMap<>();
    private boolean closed;

    public UiTaskScheduler(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void post(Runnable action) {
        schedule(action, 0L);
    }

    void postDelayed(Runnable action, long delayMillis) {
        schedule(action, Math.max(0L, delayMillis));
    }

    synchronized void remove(Runnable action) {
        // Identity-based key intentionally prevents equals()/hashCode() collisions.
        Runnable wrapper = scheduled.remove(action);
        if (wrapper != null) handler.removeCallbacks(wrapper);
    }

    /**
     * Bypasses the handler. It runs directly on the calling thread when there is no Activity, and
     * otherwise goes through runOnUiThread with the liveness check.
     */
    void run(Runnable action) {
        if (action == null || isClosed()) return;
        if (activity == null) {
            action.run();
        } else {
            activity.runOnUiThread(() -> runIfAlive(action));
        }
    }

    private void schedule(Runnable action, long delayMillis) {
        if (action == null) return;
        // The wrapper drops its own map entry before running, so an action that reschedules itself
        // from inside run() keeps its new entry.
        final Runnable wrapper = () -> {
            synchronized (UiTaskScheduler.this) {
                scheduled.remove(action);
            }
            runIfAlive(action);
        };
        synchronized (this) {
            if (closed) return;
            // Scheduling the same Runnable again cancels the earlier wrapper, so each action has
            // at most one pending run.
            Runnable previous = scheduled.put(action, wrapper);
            if (previous != null) handler.removeCallbacks(previous);
        }
        handler.postDelayed(wrapper, delayMillis);
    }

    private void runIfAlive(Runnable action) {
        if (isClosed()) return;
        if (activity != null && activity.isFinishing()) return;
        if (activity != null && activity.isDestroyed()) return;
        action.run();
    }

    synchronized boolean isClosed() { return closed; }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // Cancels every pending wrapper. Later schedule calls return early because closed is set.
        for (Runnable wrapper : scheduled.values()) handler.removeCallbacks(wrapper);
        scheduled.clear();
    }
}
