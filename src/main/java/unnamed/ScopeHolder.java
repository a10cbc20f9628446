/*
 * Binds a closeable catalog source to a kind that selects both a program scope and a way to
 * register listeners. Kinds 0 and 1 register on a CatalogRefresher's listener list and get a park
 * or SOTA snapshot. Other kinds go through a CatalogCache's entry map and its retained catalog,
 * then get a built status. Every path returns a ListenerRegistration2 holding the source, the
 * holder wrapping the callback, and a branch tag.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class ScopeHolder {
    public final int kind;
    /**
     * Must be a CatalogRefresher for kinds 0 and 1 and a CatalogCache for any other kind, or
     * register throws ClassCastException.
     */
    public final AutoCloseable closeable;

    public ScopeHolder(AutoCloseable closeable, int i) {
        kind = i;
        this.closeable = closeable;
    }

    /**
     * Kinds 0 to 2 map to POTA, SOTA and WWFF; every other value, including negatives, maps to
     * WWBOTA.
     */
    public final ProgramId toScope() {
        switch (kind) {
            case 0:
                return ProgramId.POTA;
            case 1:
                return ProgramId.SOTA;
            case 2:
                return ProgramId.WWFF;
            default:
                return ProgramId.WWBOTA;
        }
    }

    // Registers the callback and, unless the source is already closed, delivers the current snapshot at once.
    public final ListenerRegistration2 register(SwitchedCallback callback) {
        switch (kind) {
            case 0: {
                SessionHolder2 holder2 = new SessionHolder2(callback);
                CatalogRefresher refresher = (CatalogRefresher) this.closeable;
                // When the refresher is stopped, the holder is not added and the callback is not
                // called, yet a registration is still returned.
                if (!refresher.stopped) {
                    refresher.listeners.add(holder2);
                    Snapshot2 snapshot = refresher.snapshotPark();
                    callback.onSnapshot(snapshot.first, snapshot.second, snapshot.third);
                }
                return new ListenerRegistration2(refresher, holder2, 0);
            }

            case 1: {
                ResultHolder holder = new ResultHolder(callback);
                CatalogRefresher refresher = (CatalogRefresher) this.closeable;
                if (!refresher.stopped) {
                    refresher.listeners.add(holder);
                    Snapshot2 snapshot = refresher.snapshotSota();
                    callback.onSnapshot(snapshot.first, snapshot.second, snapshot.third);
                }
                return new ListenerRegistration2(refresher, holder, 1);
            }

            case 2: {
                ValueHolder2 valueHolder2 = new ValueHolder2(callback);
                CatalogCache cache = (CatalogCache) this.closeable;
                ConcurrentHashMap entries = cache.entries;
                StatusDispatcher listener = new StatusDispatcher(1, valueHolder2);
                // putIfAbsent allows only one listener per holder key. If one is already mapped,
                // nothing is added to the catalog and no status is delivered.
                Object existing = entries.putIfAbsent(valueHolder2, listener);
                if (existing == null) {
                    RetainedCatalogCache catalog = cache.catalog;
                    if (catalog.closed) {
                        // When the catalog is closed, this rolls back the map entry. remove(key,
                        // value) deletes it only if it is still mapped to this listener.
                        entries.remove(valueHolder2, listener);
                    } else {
                        catalog.listeners.add(listener);
                        Snapshot2 snapshot = catalog.buildStatus();
                        // An error while delivering the first status is swallowed. The listener
                        // stays registered and the registration is still returned.
                        try {
                            listener.dispatch(snapshot);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
                // The last argument tags the registration with the branch taken: 2 here and 3 in
                // default.
                return new ListenerRegistration2(cache, valueHolder2, 2);
            }

            default: {
                ValueHolder2 valueHolder = new ValueHolder2(callback);
                CatalogCache cache = (CatalogCache) this.closeable;
                ConcurrentHashMap entries = cache.entries;
                StatusDispatcher listener = new StatusDispatcher(0, valueHolder);
                Object existing = entries.putIfAbsent(valueHolder, listener);
                if (existing == null) {
                    RetainedCatalogCache catalog = cache.catalog;
                    if (catalog.closed) {
                        entries.remove(valueHolder, listener);
                    } else {
                        catalog.listeners.add(listener);
                        Snapshot2 snapshot = catalog.buildStatus();
                        try {
                            listener.dispatch(snapshot);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                }
                return new ListenerRegistration2(cache, valueHolder, 3);
            }
        }
    }
}
