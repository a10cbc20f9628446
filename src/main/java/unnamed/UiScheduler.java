package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The activity's UI task scheduler: runs queued UI tasks on the main thread, one post each.
 * shutdown (the "UI task scheduler" hook of the shutdown registry) stops it: the tasks still
 * queued are dropped, and a later schedule is refused, so no UI task runs against a torn-down
 * screen.
 */
public final class UiScheduler {
    public final Handler handler;
    // The posted runs that have not started yet; guarded by this object's monitor.
    public final ArrayList<Runnable> queued = new ArrayList<>();
    public boolean stopped;

    public UiScheduler() {
        this(new Handler(Looper.getMainLooper()));
    }

    public UiScheduler(Handler handler) {
        this.handler = handler;
    }

    /** Queues the task for the main thread; false once stopped or when the looper refuses it. */
    public boolean schedule(Runnable task) {
        Runnable run = new QueuedRun(this, task);
        synchronized (this) {
            if (stopped) {
                return false;
            }
            queued.add(run);
        }
        if (handler.post(run)) {
            return true;
        }
        synchronized (this) {
            queued.remove(run);
        }
        return false;
    }

    /** Stops the scheduler and drops every task that has not started yet. */
    public void shutdown() {
        ArrayList<Runnable> dropped;
        synchronized (this) {
            stopped = true;
            dropped = new ArrayList<>(queued);
            queued.clear();
        }
        for (Runnable run : dropped) {
            handler.removeCallbacks(run);
        }
    }

    /** One posted run: it runs the task only while it is still queued (not dropped by shutdown). */
    static final class QueuedRun implements Runnable {
        final UiScheduler owner;
        final Runnable task;

        QueuedRun(UiScheduler owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (owner) {
                if (!owner.queued.remove(this)) {
                    return;
                }
            }
            task.run();
        }
    }
}
