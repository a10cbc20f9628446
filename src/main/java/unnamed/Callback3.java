package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.Unit;

/**
 * The mutex: one holder at a time. A locker that finds it held waits in line, wrapped in a
 * ContinuationWrapper2; complete(owner) unlocks and hands the lock to the first waiter that is
 * still waiting (a cancelled waiter is skipped, and one cancelled after the hand-over unlocks
 * again through its CompletionHandler).
 */
public class Callback3 {
    /** Owner of an unlocked mutex. */
    public static final Object NO_OWNER = new Object() {
        @Override
        public String toString() {
            return "NO_OWNER";
        }
    };
    public static final AtomicReferenceFieldUpdater<Callback3, Object> updater =
            AtomicReferenceFieldUpdater.newUpdater(Callback3.class, Object.class, "owner");

    /** Who holds the lock: null when held without an owner, NO_OWNER when unlocked. */
    public volatile Object owner;
    private boolean locked;
    private final ArrayDeque<ContinuationWrapper2> waiters = new ArrayDeque<>();

    public Callback3(boolean locked) {
        this.locked = locked;
        this.owner = locked ? null : NO_OWNER;
    }

    public boolean isLocked() {
        synchronized (waiters) {
            return locked;
        }
    }

    public boolean tryLock(Object lockOwner) {
        synchronized (waiters) {
            if (locked) {
                if (lockOwner != null && owner == lockOwner) {
                    throw new IllegalStateException("This mutex is already locked by the specified owner: " + lockOwner);
                }
                return false;
            }
            locked = true;
            updater.set(this, lockOwner);
            return true;
        }
    }

    /** Takes the lock for cont at once, or queues cont until complete hands it over. */
    public void lock(CompletionSource cont) {
        ContinuationWrapper2 waiter = new ContinuationWrapper2(this, cont);
        synchronized (waiters) {
            if (locked) {
                waiters.add(waiter);
                return;
            }
            locked = true;
        }
        waiter.onItem(Unit.INSTANCE, null);
    }

    /** Unlocks; lockOwner, when given, must be the holder. */
    public void complete(Object lockOwner) {
        while (true) {
            ContinuationWrapper2 next;
            synchronized (waiters) {
                if (!locked) {
                    throw new IllegalStateException("This mutex is not locked");
                }
                Object current = owner;
                if (lockOwner != null && current != lockOwner) {
                    throw new IllegalStateException("This mutex is locked by " + current + ", but " + lockOwner + " is expected");
                }
                next = waiters.poll();
                if (next == null) {
                    locked = false;
                    updater.set(this, NO_OWNER);
                    return;
                }
            }
            // The lock stays held while it is handed over.
            Object token = next.open(Unit.INSTANCE, null);
            if (token != null) {
                next.onClosed(token);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "Mutex@" + Integer.toHexString(System.identityHashCode(this)) + "[isLocked=" + isLocked() + ",owner=" + owner + "]";
    }
}
