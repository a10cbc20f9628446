package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The operator log's storage: the database it writes, the single worker thread that every read
 * and write runs on, and whether the storage is ready as of its latest generation. Status and
 * failures go to the activity bridge.
 */
public final class LogStore {
    /** The operator database; callers cast it to the type they work with. */
    public final Object database;
    /** The activity bridge (a MainActivityBridge) that status and failures are reported to. */
    public final Object bridge;
    public final WorkerThread worker;
    /** Readiness per storage generation; replaced only by a state of the same or a newer one. */
    public final AtomicReference<ReadyState> state = new AtomicReference<>(new ReadyState(0L, false));
    /** Callers read the readiness state as readiness.state: the same object. */
    public final LogStore readiness = this;
    /** Set when closing the storage failed; the store then does no repair work. */
    public volatile Throwable closeFailure;
    /** The log load queued and not yet ended; null when none is pending. */
    public final AtomicReference<LoadRequest> pendingLoad = new AtomicReference<>();

    public LogStore(Object database, Object bridge, WorkerThread worker) {
        if (database == null || bridge == null || worker == null) {
            throw new IllegalArgumentException("Log storage dependencies are required.");
        }
        this.database = database;
        this.bridge = bridge;
        this.worker = worker;
    }

    /** Queues the task on the worker; a closed worker rejects it. */
    public void enqueue(Runnable task) {
        worker.executor.execute(task);
    }

    /**
     * Runs a store action on the worker and waits for its result; on the worker itself it runs at
     * once.
     */
    public Object execute(Accessor action) {
        if (Thread.currentThread() == worker.thread) {
            return action.execute();
        }
        return worker.call(action::execute);
    }

    /**
     * Frees the pending load slot when it still holds request, so a new load can be asked for; a
     * request that is no longer the pending one changes nothing.
     */
    public boolean release(LoadRequest request) {
        return request != null && pendingLoad.compareAndSet(request, null);
    }

    /**
     * Completes a readiness refresh asked for one storage generation: with data (what the storage
     * answered) the store is ready as of that generation, with null (the refresh could not run) it
     * is not. A state of a newer generation is kept as it is. True when the request's answer was
     * taken.
     */
    public boolean refresh(RefreshRequest request, Object data) {
        boolean ready = data != null;
        ReadyState next = new ReadyState(request.generation, ready);
        ReadyState previous = state.getAndUpdate(current -> current.generation > request.generation ? current : next);
        return previous.generation <= request.generation;
    }

    public void reportStatus(String message) {
        ((MainActivityBridge) bridge).logStatus(message);
    }

    /** The failure's message, or its class name when it has none. */
    public static String describe(Throwable error) {
        if (error == null) {
            return "unknown error";
        }
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }
}
