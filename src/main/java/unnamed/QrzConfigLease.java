package unnamed;

/**
 * Holds the QRZ configuration lock for one change and remembers the configuration generation it
 * started from; closing it advances the generation and releases the lock.
 */
public final class QrzConfigLease implements AutoCloseable {
    public final long generation;
    private boolean closed;

    QrzConfigLease(long generation) {
        this.generation = generation;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            QrzConfigGuard.generation.incrementAndGet();
        } finally {
            QrzConfigGuard.lock.unlock();
        }
    }
}
