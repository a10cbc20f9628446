package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A live subscription (kind 0: to the spot table). Closing it stops the subscriber's refreshes
 * and runs the removal once, however often it is closed.
 */
public final class Subscription implements AutoCloseable {
    public final int kind;
    public final AtomicBoolean active;
    public final Runnable removal;

    public Subscription(int kind, AtomicBoolean active, Runnable removal) {
        this.kind = kind;
        this.active = active;
        this.removal = removal;
    }

    public boolean isActive() {
        return active.get();
    }

    @Override
    public void close() {
        if (active.compareAndSet(true, false)) {
            removal.run();
        }
    }
}
