package unnamed;

import java.util.concurrent.ExecutorService;

/**
 * The activity's log-sync worker: the executor the logbook sync jobs run on. The activity's
 * teardown closes it (DeferredCleanup kind 18); a sync job already running is interrupted and no
 * queued one starts.
 */
public final class SyncWorker implements AutoCloseable {
    public final ExecutorService executor;
    public volatile boolean closed;

    public SyncWorker(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        executor.shutdownNow();
    }
}
