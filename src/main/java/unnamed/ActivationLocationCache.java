/*
 * Coordinates a background refresh of activation locations and the shutdown of catalog generation
 * subscriptions. scheduleRefresh submits one refresh task at a time through the executor. It is
 * guarded by the refreshPending, refreshing and closed flags under this object's monitor. A
 * rejected or failing submit puts the request back as pending and reports through errorSink. close
 * marks the cache closed, removes the subscriptions under the lock, then closes each one, and a
 * failure in one does not stop the rest. Runtime exceptions and linkage errors thrown by the error
 * sink itself are swallowed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Shared activation location cache. Refreshes run on a background worker, and
 * all catalog generation subscriptions are closed together.
 */
public final class ActivationLocationCache implements AutoCloseable {
    /**
     * Name passed to the executor with every refresh submission.
     */
    private static final String REFRESH_THREAD_NAME = "activation-location-cache-refresh";

    public final ActivationLocationRepository repository;
    public final HashMap<Object, Object> snapshots = new HashMap<>();
    public final ArrayList<ListenerRegistration2> subscriptions = new ArrayList<>();
    public final ImmediateExecutor executor;
    public final Consumer<String> errorSink;
    /**
     * These flags are read and written only while holding this object's monitor. A refresh is
     * submitted only when refreshPending is true and the other two flags are false.
     */
    public boolean refreshPending;
    public boolean refreshing;
    public boolean closed;

    public ActivationLocationCache(LocationIndex locationIndex, ImmediateExecutor executor,
                                   ClockSupplier clock, Consumer<String> errorSink) {
        this.repository = new ActivationLocationRepository(1, locationIndex);
        this.executor = executor;
        this.errorSink = errorSink;
    }

    public synchronized void scheduleRefresh() {
        if (closed || refreshing || !refreshPending) {
            return;
        }
        // The flags change before the submit, so any call made while this refresh is outstanding
        // returns early until refreshing is cleared.
        refreshing = true;
        refreshPending = false;
        boolean accepted;
        try {
            accepted = executor.tasks.submit(new ContextTask(2, this), REFRESH_THREAD_NAME);
        } catch (RuntimeException | LinkageError ex) {
            try {
                errorSink.accept("Shared activation location cache worker failed: "
                        + describeError(ex));
            } catch (RuntimeException | LinkageError sinkEx) {
                // A failing error sink must not break scheduling.
            }
            accepted = false;
        }
        // A rejected or failed submit restores the pending request, so the next call tries again.
        if (!accepted) {
            refreshing = false;
            refreshPending = true;
            try {
                errorSink.accept("Shared activation location cache worker is unavailable");
            } catch (RuntimeException | LinkageError ex) {
                // A failing error sink must not break scheduling.
            }
        }
    }

    @Override
    public void close() throws Exception {
        ArrayList<ListenerRegistration2> activeSubscriptions;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            refreshPending = false;
            // Subscriptions are removed under the lock but closed after it is released, so their
            // close code never runs while the monitor is held. A second close returns at once.
            activeSubscriptions = new ArrayList<>(subscriptions);
            subscriptions.clear();
        }
        for (ListenerRegistration2 subscription : activeSubscriptions) {
            AutoCloseable active = subscription;
            try {
                active.close();
            } catch (RuntimeException | LinkageError ex) {
                try {
                    errorSink.accept("Activation catalog generation subscription shutdown failed: "
                            + describeError(ex));
                } catch (RuntimeException | LinkageError sinkEx) {
                    // A failing error sink must not stop the remaining subscriptions from closing.
                }
            }
        }
    }

    /**
     * Falls back to the simple class name when there is no message; for example, an
     * IllegalStateException without a message yields IllegalStateException.
     */
    public static String describeError(Throwable error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
