/*
 * Unlocks the shared QrzConfigGuard lock on close. The closed flag makes repeated close calls
 * unlock only once.
 */
package unnamed;

public final class LockGuard implements AutoCloseable {
    public final long lockId;
    public boolean closed;

    public LockGuard(long lockId) {
        this.lockId = lockId;
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        QrzConfigGuard.lock.unlock();
    }
}
