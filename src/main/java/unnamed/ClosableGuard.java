/*
 * Each close sets closed and increments version, and both fields are volatile, so other threads
 * read their latest values; source and guard are stored but not used here.
 */
package unnamed;

public final class ClosableGuard implements AutoCloseable {
    public volatile long version;
    public volatile boolean closed;
    public final DialogController source;
    public final ActionConsumer3 guard;

    public ClosableGuard(DialogController context, ActionConsumer3 guard) {
        this.source = context;
        this.guard = guard;
    }

    @Override
    public final void close() {
        this.closed = true;
        this.version++;
    }
}
