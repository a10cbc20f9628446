package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The activity's main-thread scheduler: runs tasks after a delay and cancels them again. A task
 * scheduled twice is pending twice; cancel removes every pending run of it.
 */
public final class ScheduleHost {
    public final Handler handler;

    public ScheduleHost() {
        this(new Handler(Looper.getMainLooper()));
    }

    public ScheduleHost(Handler handler) {
        this.handler = handler;
    }

    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, Math.max(0L, delayMillis));
    }

    public void schedule(Runnable task, long delayMillis) {
        handler.postDelayed(task, Math.max(0L, delayMillis));
    }

    /**
     * Queues a task to run as soon as possible; false when the handler refused it (its looper is
     * quitting), so the caller can count the work as lost. The label names the work for the
     * caller's diagnostics only.
     */
    public boolean submit(Runnable task, String label) {
        return handler.post(task);
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void cancel(Runnable task) {
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
