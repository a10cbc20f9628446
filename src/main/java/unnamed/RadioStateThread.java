package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The one thread that radio state work runs on, in submission order. A closed thread takes no
 * more work. Each submitted task's callback is told how it ended, on the same thread.
 */
public final class RadioStateThread implements AutoCloseable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "radio-state");
        thread.setDaemon(true);
        return thread;
    });
    public volatile boolean closed;

    /**
     * Queues the task. The priority is kept for the callback's log only: the thread runs its work
     * strictly in order, so a recovery never overtakes a command already queued.
     */
    public void submit(final Runnable task, final OwnerResetCallback callback, final TaskPriority priority) {
        if (closed) {
            throw new IllegalStateException("Radio state thread is closed.");
        }
        try {
            executor.execute(() -> {
                Throwable failure = null;
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    failure = e;
                }
                if (callback != null) {
                    callback.onComplete(priority, failure);
                }
            });
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Radio state thread is closed.", e);
        }
    }

    @Override
    public void close() {
        closed = true;
        executor.shutdownNow();
    }
}
