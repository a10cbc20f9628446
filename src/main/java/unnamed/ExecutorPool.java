package unnamed;

import android.os.Handler;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's background queues: one serial daemon thread per ExecutorKind, created on first use,
 * so work of one kind runs in submission order and never blocks another kind. A pool built with
 * a handler and two hooks also tells the activity when it becomes busy (onStart) and idle again
 * (onStop); both hooks run on the handler's thread.
 */
public final class ExecutorPool {
    public final EnumMap<ExecutorKind, ExecutorService> queues = new EnumMap<>(ExecutorKind.class);
    public final Handler handler;
    public final Runnable onStart;
    public final Runnable onStop;
    public int running;
    public boolean shutdown;

    public ExecutorPool() {
        this(null, null, null);
    }

    public ExecutorPool(Handler handler, Runnable onStart, Runnable onStop) {
        this.handler = handler;
        this.onStart = onStart;
        this.onStop = onStop;
    }

    private ExecutorService queueFor(ExecutorKind kind) {
        synchronized (queues) {
            ExecutorService queue = queues.get(kind);
            if (queue == null) {
                String name = "belleto-" + kind.name().toLowerCase(java.util.Locale.US).replace('_', '-');
                ThreadFactory factory = task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                };
                queue = Executors.newSingleThreadExecutor(factory);
                queues.put(kind, queue);
            }
            return queue;
        }
    }

    /** Queues task on the kind's thread; after shutdown the task is rejected. */
    public final void submit(ExecutorKind kind, Runnable task) {
        ExecutorService queue;
        synchronized (queues) {
            if (shutdown) {
                throw new java.util.concurrent.RejectedExecutionException("Executor pool is shut down: " + kind);
            }
            queue = queueFor(kind);
        }
        queue.execute(() -> {
            changeRunning(1);
            try {
                task.run();
            } finally {
                changeRunning(-1);
            }
        });
    }

    private void changeRunning(int delta) {
        Runnable hook = null;
        synchronized (this) {
            int before = running;
            running += delta;
            if (before == 0 && running > 0) hook = onStart;
            else if (before > 0 && running == 0) hook = onStop;
        }
        if (hook != null) {
            if (handler != null) handler.post(hook);
            else hook.run();
        }
    }

    /** Stops taking work; tasks already queued still run. */
    public final void shutdown() {
        synchronized (queues) {
            shutdown = true;
            for (ExecutorService queue : queues.values()) {
                queue.shutdown();
            }
        }
    }
}
