package unnamed;

import java.util.ArrayDeque;
import kotlin.Unit;

/**
 * The semaphore: up to permits holders at a time. An acquirer that finds none free waits in line;
 * release() hands the permit to the first waiter that is still waiting (a cancelled waiter is
 * skipped, and one cancelled after the hand-over gives the permit back through
 * CancellationCallback).
 */
public class PermitPool {
    public final int permits;
    private int available;
    private final ArrayDeque<CompletionSource> waiters = new ArrayDeque<>();

    public PermitPool(int permits, int acquiredPermits) {
        if (permits <= 0) {
            throw new IllegalArgumentException("Semaphore should have at least 1 permit, but had " + permits);
        }
        if (acquiredPermits < 0 || acquiredPermits > permits) {
            throw new IllegalArgumentException("The number of acquired permits should be in 0.." + permits);
        }
        this.permits = permits;
        this.available = permits - acquiredPermits;
    }

    public int getAvailablePermits() {
        synchronized (waiters) {
            return available;
        }
    }

    public boolean tryAcquire() {
        synchronized (waiters) {
            if (available > 0) {
                available--;
                return true;
            }
            return false;
        }
    }

    /** Takes a permit for cont at once, or queues cont until release hands one over. */
    public void acquire(CompletionSource cont) {
        synchronized (waiters) {
            if (available <= 0) {
                waiters.add(cont);
                return;
            }
            available--;
        }
        cont.complete(Unit.INSTANCE, cont.resumeMode, new CancellationCallback(2, this));
    }

    public void release() {
        while (true) {
            CompletionSource next;
            synchronized (waiters) {
                next = waiters.poll();
                if (next == null) {
                    if (available >= permits) {
                        throw new IllegalStateException("The number of released permits cannot be greater than " + permits);
                    }
                    available++;
                    return;
                }
            }
            // The permit stays taken while it is handed over.
            Object token = next.open(Unit.INSTANCE, new CancellationCallback(2, this));
            if (token != null) {
                next.onClosed(token);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "Semaphore@" + Integer.toHexString(System.identityHashCode(this)) + "[permits=" + permits + ",available=" + getAvailablePermits() + "]";
    }
}
