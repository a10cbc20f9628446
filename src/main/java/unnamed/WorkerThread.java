package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One named daemon thread that runs a store's work in order. thread is the thread the executor
 * runs on, so a caller already on it can run inline instead of queueing behind itself; call()
 * runs a task there and waits for its result.
 */
public final class WorkerThread implements ThreadFactory, AutoCloseable {
    public final String name;
    public final ExecutorService executor;
    // Replaced only if the executor has to start a new thread after a task killed the old one.
    public volatile Thread thread;

    public WorkerThread(String name) {
        this.name = name;
        this.executor = Executors.newSingleThreadExecutor(this);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread created = new Thread(runnable, name);
        // A storage worker alone must not keep the process alive.
        created.setDaemon(true);
        thread = created;
        return created;
    }

    /**
     * Runs the task on the worker and returns its result; on the worker itself it runs at once.
     * A failure of the task is thrown to the caller unwrapped; an interrupted wait keeps the
     * interrupt flag and fails.
     */
    public Object call(Callable<?> task) {
        try {
            if (Thread.currentThread() == thread) {
                return task.call();
            }
            Future<?> result = executor.submit(task);
            return result.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(name + " task failed", cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(name + " wait interrupted", e);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(name + " task failed", e);
        }
    }

    /** Lets queued work finish and accepts no more. */
    @Override
    public void close() {
        executor.shutdown();
    }
}
