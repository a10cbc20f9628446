package unnamed;

/**
 * Coalesces persist requests of the operating state. state: 1 open, 2 paused (requests are only
 * recorded), 3 and 4 sealed. The caller updates the fields under this object's monitor and calls
 * scheduleFlush outside it; a flush whose generation is no longer current is dropped.
 */
public final class PersistenceScheduler {
    public final StoreRef storeRef;
    /** The persistence lifecycle's callback as its owner passed it; the scheduler itself does not call it. */
    public final Object callback;
    public final StoreRef flushRef;
    public final HostCallback host;
    public int state = 1;
    public long latestRequest;
    public long pendingRequest;
    public boolean scheduled;
    public long generation;

    public PersistenceScheduler(StoreRef storeRef, Object callback, StoreRef flushRef,
            HostCallback host) {
        this.storeRef = storeRef;
        this.callback = callback;
        this.flushRef = flushRef;
        this.host = host;
    }

    public void scheduleFlush(long expectedGeneration) {
        flushRef.store.enqueue(() -> {
            synchronized (PersistenceScheduler.this) {
                if (state != 1 || !scheduled || generation != expectedGeneration) {
                    return;
                }
            }
            ((Runnable) host).run();
        });
    }
}
