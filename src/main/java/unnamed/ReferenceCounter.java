/*
 * Keeps a reference count for each id and reports whether a batch of acquire or release calls
 * changed which ids are active. Both methods update the counts while holding inputLock. They
 * return true when an id crossed between zero and one, or when dirty or listenerPairs is already
 * set. This class sets dirty but never clears it.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public final class ReferenceCounter {
    /**
     * Counts indexed by id. Ids must lie between 0 and count minus 1, or the array access throws.
     */
    public final long[] activeClass;
    public final boolean[] active;
    public final ReentrantLock inputLock = new ReentrantLock();
    public final ReentrantLock listenerLock;
    /**
     * Volatile so that threads reading it without the lock see the latest value.
     */
    public volatile boolean dirty;
    public volatile boolean listenerPairs;

    public ReferenceCounter(int count) {
        this.activeClass = new long[count];
        this.active = new boolean[count];
        this.listenerLock = new ReentrantLock();
    }

    public final boolean acquire(int[] classIds) {
        ReentrantLock lock = this.inputLock;
        lock.lock();

        boolean activated = false;

        try {
            int[] ids = classIds;
            int length = classIds.length;

            for (int index = 0; index < length; ++index) {
                int classId = ids[index];
                long previous = this.activeClass[classId];
                this.activeClass[classId] = previous + 1L;
                // Only a move from 0 to 1 counts as activation. For example, acquire([3, 3]) on a
                // zero count sets activated on the first 3; the second only moves the count from 1
                // to 2, and the count ends at 2.
                if (previous == 0L) {
                    dirty = true;
                    activated = true;
                }
            }

            boolean result;
            if (activated) {
                result = true;
            } else {
                result = dirty;
                if (!result) {
                    result = listenerPairs;
                }
            }

            return result;
        } finally {
            lock.unlock();
        }
    }

    public final boolean release(int[] classIds) {
        // A null array fails here, before the lock is taken.
        classIds.getClass();
        ReentrantLock lock = this.inputLock;
        lock.lock();

        boolean deactivated = false;

        try {
            int[] ids = classIds;
            int length = classIds.length;

            for (int index = 0; index < length; ++index) {
                int classId = ids[index];
                long previous = this.activeClass[classId];
                this.activeClass[classId] = previous - 1L;
                // Only a drop from 1 to 0 counts as deactivation.
                if (previous == 1L) {
                    dirty = true;
                    deactivated = true;
                }
            }

            boolean result;
            // Even with no transition, the result stays true while dirty or listenerPairs is set.
            if (deactivated) {
                result = true;
            } else {
                result = dirty;
                if (!result) {
                    result = listenerPairs;
                }
            }

            return result;
        } finally {
            lock.unlock();
        }
    }
}
