/*
 * Tracks whether a retained reference catalog has loaded and pushes status snapshots to registered
 * listeners. startLoad lets at most one load run at a time through the refreshing flag, notifies
 * listeners, and submits a RetainedCatalogLoadTask to the scheduler. buildStatus combines the
 * cache store's source policy with the loaded flag, and close stops further notifications.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/** Starts and publishes retained reference-catalog availability. */
public final class RetainedCatalogCache implements AutoCloseable {
    public final String name;
    public final String threadName;
    public final long ttlMillis;
    public final ReferenceListUpdater cacheStore;
    public final DeviceController scheduler;
    public final DeviceController fallbackScheduler;
    public final RemoteDataLoader reporter;
    public final DeviceController logger;
    /**
     * CopyOnWriteArraySet iterates over a snapshot, so listeners can be added or removed while
     * notifyListeners runs.
     */
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    /**
     * Reported to listeners as 1 or 0 in every snapshot.
     */
    public boolean loaded;
    /**
     * Guards against starting a second load while one is submitted or running.
     */
    public boolean refreshing;
    /**
     * Volatile so notifyListeners can check it without taking the lock.
     */
    public volatile boolean closed;

    public RetainedCatalogCache(
            String name,
            String threadName,
            long ttlMillis,
            ReferenceListUpdater cacheStore,
            DeviceController scheduler,
            DeviceController fallbackScheduler,
            RemoteDataLoader reporter,
            DeviceController logger) {
        // Blank names or a non-positive TTL are rejected. Stored names are trimmed, so " cat "
        // becomes "cat".
        if (name.trim().isEmpty()
                || threadName.trim().isEmpty()
                || ttlMillis <= 0L) {
            RemoteDataLoader.throwIllegalMessage(
                    "Retained catalog refresh dependencies are required");
        }
        this.name = name.trim();
        this.threadName = threadName.trim();
        this.ttlMillis = ttlMillis;
        this.cacheStore = cacheStore;
        this.scheduler = scheduler;
        this.fallbackScheduler = fallbackScheduler;
        this.reporter = reporter;
        this.logger = logger;
    }

    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null && !message.trim().isEmpty()
                ? message.trim()
                : throwable.getClass().getSimpleName();
    }

    public synchronized Snapshot2 buildStatus() {
        try {
            RetryPolicy2 policy = cacheStore.getSource();
            return new Snapshot2(
                    policy.active,
                    loaded ? 1 : 0,
                    policy.maxCount,
                    policy.maxDelay,
                    policy.initialDelay);
        } catch (RuntimeException | LinkageError exception) {
            logWarning(name + " cache status unavailable: "
                    + describeError(exception));
            // When the store fails, the snapshot shows inactive with zero limits but still reports
            // the loaded flag.
            return new Snapshot2(false, loaded ? 1 : 0, 0, 0L, 0L);
        }
    }

    @Override
    public synchronized void close() {
        // Listeners are cleared as well as flagged, so a notification already past the closed
        // check finds no listeners.
        this.closed = true;
        this.listeners.clear();
    }

    public void notifyListeners() {
        if (closed) {
            return;
        }
        Snapshot2 status = buildStatus();
        Iterator listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext()) {
            StatusDispatcher listener =
                    (StatusDispatcher) listenerIterator.next();
            try {
                // Each listener is isolated: one throwing does not stop the others from receiving
                // the snapshot.
                listener.dispatch(status);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public void logWarning(String message) {
        try {
            // Logging failures are swallowed so warnings cannot break status or load paths.
            logger.logLine(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public void startLoad() {
        synchronized (this) {
            // The flag is claimed under the lock, so only one of two concurrent callers proceeds.
            if (refreshing || closed) {
                return;
            }
            refreshing = true;
        }
        // Listeners get a snapshot before the load is submitted.
        notifyListeners();
        StringBuilder loadName = new StringBuilder();
        loadName.append(threadName);
        loadName.append("-load");
        // The task is named after the thread name, for example "catalog-load" from "catalog".
        if (!submitWork(new RetainedCatalogLoadTask(this), loadName.toString())) {
            logWarning(name + " cache loader unavailable");
            synchronized (this) {
                // A rejected submit releases the flag, so a later startLoad can try again.
                refreshing = false;
            }
        }
    }

    public boolean submitWork(Runnable runnable, String taskName) {
        try {
            // Returns the scheduler's accept result; an exception is logged and treated as not
            // accepted.
            return scheduler.postTask(runnable, taskName);
        } catch (RuntimeException | LinkageError exception) {
            logWarning(name + " worker could not start: "
                    + describeError(exception));
            return false;
        }
    }
}
