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

    public void post(Runnable task) {
        handler.post(task);
    }

    public void cancel(Runnable task) {
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
