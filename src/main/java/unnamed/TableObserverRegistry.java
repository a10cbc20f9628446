/*
 * Maintains table observers on top of an InvalidationTracker built for the given tables, shadow
 * tables and views. addObserver and removeObserver change the observer map under a ReentrantLock.
 * When the tracker's per-table state reports a change, they run one blocking sync through
 * BundleFactory.runBlockingOnce after releasing the lock. awaitInvalidation checks that the
 * database is ready, then delegates to the tracker's refresh in Kotlin coroutine style.
 */
package unnamed;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

public final class TableObserverRegistry {
    public final Scheduler db;
    public final LinkedHashMap<RoomTableObserver, CallSignature> observers;
    public final ReentrantLock lock;
    public final AtomicInteger observerCount;
    public final ReflectiveSupplier refreshRunnable;
    public final ReflectiveSupplier cleanupRunnable;
    public final Object monitor;
    public final InvalidationTracker tracker;

    public TableObserverRegistry(Scheduler db, Map shadowTablesMap, Map viewTables, String ... tableNames) {
        this.db = db;
        this.tracker = new InvalidationTracker(
                db,
                shadowTablesMap,
                viewTables,
                tableNames,
                db.trackerOption,
                new SetFilterCallback(1, this, TableObserverRegistry.class, "notifyInvalidatedObservers", "notifyInvalidatedObservers(Ljava/util/Set;)V", 0, 0));
        this.observers = new LinkedHashMap<>();
        this.lock = new ReentrantLock();
        this.observerCount = new AtomicInteger(0);
        this.refreshRunnable = new ReflectiveSupplier(3, this);
        this.cleanupRunnable = new ReflectiveSupplier(4, this);
        Collections.newSetFromMap(new IdentityHashMap<>());
        this.monitor = new Object();
        this.tracker.invalidationCallback = new WorkTask(2, this);
    }

    /**
     * Table names come from observer.tables and are resolved before the lock is taken. Only the
     * map change is guarded.
     */
    public final void addObserver(RoomTableObserver observer) {
        Map<RoomTableObserver, CallSignature> observers = this.observers;
        String[] tableNames = observer.tables;
        InvalidationTracker tracker = this.tracker;
        // The tracker returns the resolved table names and their ids as a pair; both go into the
        // wrapper stored for this observer.
        ObjectPair result = tracker.resolveTables(tableNames);
        String[] resolvedNames = (String[]) result.first;
        int[] tableIds = (int[]) result.second;
        CallSignature wrapper = new CallSignature(observer, tableIds, resolvedNames);
        ReentrantLock lock = this.lock;
        lock.lock();
        CallSignature previous;
        try {
            // An observer already present keeps its existing wrapper and previous is non-null, so
            // adding it again changes no table state. Otherwise put returns null because the key
            // was absent.
            previous = observers.containsKey(observer)
                    ? (CallSignature) MapUtilsKt.getOrThrow(observers, observer)
                    : observers.put(observer, wrapper);
        } finally {
            lock.unlock();
        }
        // The sync runs only for a first registration whose tables changed the tracker's state.
        if (previous == null && tracker.tableStates.onObserverAdded(tableIds)) {
            BundleFactory.runBlockingOnce(new ObserverNotification(this, null, 0));
        }
    }

    public final void removeObserver(RoomTableObserver observer) {
        ReentrantLock lock = this.lock;
        lock.lock();

        CallSignature removed;
        try {
            removed = this.observers.remove(observer);
        } finally {
            lock.unlock();
        }

        // Removing an unknown observer does nothing. Otherwise the ids stored at registration are
        // released, not a fresh resolution of the table names.
        if (removed != null) {
            int[] ids = removed.ids;
            InvalidationTracker tracker = this.tracker;
            if (tracker.tableStates.onObserverRemoved(ids))
                BundleFactory.runBlockingOnce(new ObserverNotification(this, null, 1));
        }
    }

    /** Same as removeObserver; the sync panels call it when they close their registration. */
    public final void unregister(RoomTableObserver observer) {
        removeObserver(observer);
    }

    public final Object awaitInvalidation(LambdaBase continuation) {
        SchedulerChecks.ensureReady(this.db);
        Object result = this.tracker.refreshInvalidation(continuation);
        // The coroutine suspended marker is passed back unchanged so the caller suspends; any
        // other result means the refresh finished and maps to Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED)
            return result;

        return Unit.INSTANCE;
    }
}
