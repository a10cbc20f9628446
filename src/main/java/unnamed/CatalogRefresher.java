/*
 * Keeps the listener set for one catalog and fans out status snapshots. notifyListeners reads the
 * source's ActivityWindow under this object's lock and passes active, limit and end time to every
 * listener. Background work goes through the executor's config, and failures are turned into
 * one-line messages for the reporter. close marks the refresher stopped and drops all listeners
 * under the same lock. Listener and reporter exceptions are swallowed, so one faulty callback does
 * not stop the others or the caller.
 */
package unnamed;

import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * mode 0 comes from the PotaCatalogStore constructor and serves the POTA park catalog. mode 1
 * comes from the CatalogStateHolder constructor and serves the SOTA summit catalog. Every method branches on
 * mode.
 */
public final class CatalogRefresher implements AutoCloseable {
    public boolean closed;
    public boolean debug;
    public boolean started;
    /**
     * close sets this, and nothing here clears it.
     */
    public boolean stopped;
    public final int mode;
    /**
     * Copy-on-write so that notifyListeners can iterate while listeners are added or removed. It
     * holds SessionHolder2 in mode 0 and ResultHolder in mode 1.
     */
    public final CopyOnWriteArraySet listeners;
    public final Object source;
    public final NetworkGateway options;
    /**
     * Both constructors store a ConfigHolder2 here; submitTask casts it back to reach the config's
     * submit.
     */
    public final Object executor;
    public final ConditionSupplier pool;
    public final Consumer reporter;
    // The same collaborators under the names the refresh tasks use: the catalog's state store,
    // the download gateway and the connectivity check.
    public final Object store;
    public final NetworkGateway gateway;
    public final ConditionSupplier network;
    /** The stored catalog was read (or reading failed); listeners stop waiting for it. */
    public boolean loaded;
    /** A network refresh is submitted and not finished; at most one at a time. */
    public boolean refreshing;

    public CatalogRefresher(CatalogStateHolder source, NetworkGateway options, ConfigHolder2 executor, ConditionSupplier pool, Timer timer, Consumer reporter) {
        this.mode = 1;
        this.store = source;
        this.gateway = options;
        this.network = pool;
        this.listeners = new CopyOnWriteArraySet();
        this.source = source;
        this.options = options;
        this.executor = executor;
        this.pool = pool;
        this.reporter = reporter;
    }

    @Override
    public final void close() {
        // Both modes do the same thing: set stopped and clear listeners while holding this
        // object's lock.
        switch (this.mode) {
            case 0:
                synchronized (this) {
                    this.stopped = true;
                    this.listeners.clear();
                }
                return;
            default:
                synchronized (this) {
                    this.stopped = true;
                    this.listeners.clear();
                }
                return;
        }
    }

    public final void notifyListeners() {
        switch (this.mode) {
            case 0:
                Snapshot2 snapshot = snapshotPark();
                // Every listener gets the same snapshot, taken once before the loop, even if the
                // status changes in the meantime.
                for (SessionHolder2 listener : (CopyOnWriteArraySet<SessionHolder2>) this.listeners) {
                    try {
                        // A RuntimeException or LinkageError from a listener is swallowed; other
                        // Errors still propagate.
                        listener.delegate.onSnapshot(snapshot.active, snapshot.limit, snapshot.endMillis);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                return;
            default:
                Snapshot2 snapshot2 = snapshotSota();
                for (ResultHolder resultHolder : (CopyOnWriteArraySet<ResultHolder>) this.listeners) {
                    try {
                        resultHolder.source.onSnapshot(snapshot2.active, snapshot2.limit, snapshot2.endMillis);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                return;
        }
    }

    public final void reportFailure(String stage, Throwable error) {
        switch (this.mode) {
            case 0:
                // Falls back to the simple class name when there is no message. A bare
                // NullPointerException at stage "worker start" reports "POTA park catalog worker
                // start failed: NullPointerException".
                String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                try {
                    this.reporter.accept("POTA park catalog " + stage + " failed: " + message);
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    return;
                }
            default:
                String message2 = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                try {
                    this.reporter.accept("SOTA summit catalog " + stage + " failed: " + message2);
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    return;
                }
        }
    }

    public final boolean submitTask(Runnable task, String name) {
        switch (this.mode) {
            case 0:
                boolean submitted = false;
                try {
                    submitted = ((ConfigHolder2) this.executor).config.submit(task, name);
                    return submitted;
                } catch (RuntimeException | LinkageError th) {
                    reportFailure("worker start", th);
                    return submitted;
                }
            default:
                boolean submitted2 = false;
                try {
                    submitted2 = ((ConfigHolder2) this.executor).config.submit(task, name);
                    return submitted2;
                } catch (RuntimeException | LinkageError th2) {
                    reportFailure("worker start", th2);
                    return submitted2;
                }
        }
    }

    /**
     * Synchronized on this refresher, like close; the three values come from one read of the
     * status object.
     */
    public final synchronized Snapshot2 snapshotPark() {
        ActivityWindow status;
        status = ((PotaCatalogStore) this.source).status;
        if (this.debug) {
            boolean attempted = status.enabled;
        }
        // isActive is computed by the window, while limit and endMillis are copied as they are.
        return new Snapshot2(status.isActive(), status.limit, status.endMillis);
    }

    public final synchronized Snapshot2 snapshotSota() {
        ActivityWindow status;
        // The SOTA status lives in the summit catalog holder's state field, cast to ActivityWindow.
        status = (ActivityWindow) ((CatalogStateHolder) this.source).state;
        if (this.debug) {
            boolean attempted = status.enabled;
        }
        return new Snapshot2(status.isActive(), status.limit, status.endMillis);
    }

    public CatalogRefresher(PotaCatalogStore source, NetworkGateway options, ConfigHolder2 executor, ConditionSupplier pool, Timer timer, Consumer reporter) {
        this.mode = 0;
        this.store = source;
        this.gateway = options;
        this.network = pool;
        this.listeners = new CopyOnWriteArraySet();
        this.source = source;
        this.options = options;
        this.executor = executor;
        this.pool = pool;
        this.reporter = reporter;
    }
}
