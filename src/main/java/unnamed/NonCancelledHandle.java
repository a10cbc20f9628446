/*
 * Completion that is never cancellable and returns the SentinelValue it was built with.
 */
package unnamed;

public final class NonCancelledHandle implements Completion {
    public final SentinelValue handle;

    public NonCancelledHandle(SentinelValue handle) {
        this.handle = handle;
    }

    @Override
    public final boolean isCancellable() {
        return false;
    }

    @Override
    public final SentinelValue getHandle() {
        return this.handle;
    }
}
