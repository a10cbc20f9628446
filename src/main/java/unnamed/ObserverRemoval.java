package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends a spot subscription's table observation: the observer is taken off the database's
 * invalidation tracker once, however often the subscription is closed.
 */
public final class ObserverRemoval implements Runnable {
    public final SpotStore store;
    public final AtomicBoolean observing;
    public final RoomTableObserver observer;
    public final int kind;

    public ObserverRemoval(SpotStore store, AtomicBoolean observing, RoomTableObserver observer, int kind) {
        this.store = store;
        this.observing = observing;
        this.observer = observer;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (observing.compareAndSet(true, false)) {
            store.database.getInvalidationTracker().removeObserver(observer);
        }
    }
}
