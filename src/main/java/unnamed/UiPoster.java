/*
 * Posts tasks to a handler, each wrapped in a GuardedRunnable. Each wrapper is recorded under its
 * original task in an identity map, so the task can later be cancelled or replaced. Scheduling the
 * same task again removes its earlier wrapper, so at most one wrapper per task is tracked. close
 * runs once: it removes every tracked wrapper, and later schedule calls return without posting.
 */
package unnamed;

import android.os.Handler;

import app.belleto.app.MainActivity;

import java.util.Collection;
import java.util.IdentityHashMap;

public final class UiPoster implements AutoCloseable {
    public final MainActivity activity;
    public final Handler handler;
    /**
     * Keyed by identity rather than equals, so two equal but distinct tasks are tracked
     * separately.
     */
    public final IdentityHashMap pendingTasks = new IdentityHashMap();
    public boolean closed;

    public UiPoster(MainActivity context, Handler handler) {
        activity = context;
        this.handler = handler;
    }

    @Override
    public final synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Runnable task : (Collection<Runnable>) pendingTasks.values()) {
            handler.removeCallbacks(task);
        }
        pendingTasks.clear();
    }

    public final void post(Runnable task) {
        schedule(task, 0L);
    }

    public final void postDelayed(Runnable task, long delayMillis) {
        // Negative delays are clamped to 0.
        schedule(task, Math.max(0L, delayMillis));
    }

    public final synchronized void cancel(Runnable task) {
        // The wrapper is looked up by the original task, because the handler only knows the
        // wrapper.
        Runnable wrapper = (Runnable) pendingTasks.remove(task);
        if (wrapper != null) {
            handler.removeCallbacks(wrapper);
        }
    }

    /** Same as cancel. */
    public final void cancelTask(Runnable task) {
        cancel(task);
    }

    /**
     * Posts an action that may throw; a failure is reported on stderr and does not reach the
     * handler, so one failed close does not stop the UI thread.
     */
    public final void enqueue(ThrowingRunnable task) {
        if (task == null) {
            return;
        }
        post(() -> {
            try {
                task.run();
            } catch (Exception | LinkageError error) {
                System.err.println("UI task failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        });
    }

    public final void runOnUi(Runnable task) {
        if (task != null) {
            boolean isClosed = false;
            synchronized (this) {
                // Work sent through runOnUi is not recorded in pendingTasks, so cancel and close
                // cannot remove it once it is handed to the activity.
                isClosed = closed;
            }
            if (!isClosed) {
                activity.runOnUiThread(new GuardedRunnable(this, task, 1));
            }
        }
    }

    public final void schedule(Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        // The wrapper is built outside the lock; only the closed check and the map update run
        // under it.
        GuardedRunnable wrapper = new GuardedRunnable(this, task, 0);
        synchronized (this) {
            if (closed) {
                return;
            }
            Runnable previous = (Runnable) pendingTasks.put(task, wrapper);
            if (previous != null) {
                handler.removeCallbacks(previous);
            }
        }
        handler.postDelayed(wrapper, delayMillis);
    }
}
