/*
 * Bounded blocking queue of at most 68 Timestamped Runnables, ordered by the comparator on tasks.
 * Every operation takes one ReentrantLock, and the single notEmpty condition is signalled on both
 * insertions and removals, so it wakes waiting producers as well as consumers. While a pause is
 * pending and the head is SessionMode.NORMAL, poll and peek return null and take and timed poll
 * wait; drainTo ignores the pause.
 */
package unnamed;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PriorityTaskQueue extends AbstractQueue implements BlockingQueue {
    /**
     * Ascending by the ListFactory(12) key, ties broken by the LongKeyFunction(7) long; the head
     * is the smallest.
     */
    public final PriorityQueue tasks = new PriorityQueue(Comparator.comparing(new ListFactory(12)).thenComparingLong(new LongKeyFunction(7)));
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition notEmpty = lock.newCondition();
    public long pausedUntilNanos;

    /**
     * Callers here all hold the lock. Example: a pause ending 5 ms from now with a NORMAL head
     * gives about 5,000,000; a past deadline gives 0. Only the head is checked.
     */
    public final long delayNanos() {
        if (pausedUntilNanos != 0L) {
            Runnable head = (Runnable) tasks.peek();
            if (head != null && ((Timestamped) head).getRange() == SessionMode.NORMAL) {
                return Math.max(0L, pausedUntilNanos - System.nanoTime());
            }
        }
        return 0L;
    }

    public final boolean addTask(Runnable task) {
        PriorityQueue tasks = this.tasks;
        // Tasks that are not Timestamped are refused, since delayNanos casts the head to that
        // type.
        if (!(task instanceof Timestamped)) {
            RemoteDataLoader.throwIllegalMessage("Unclassified CAT work");
            return false;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // A full queue returns false at once instead of blocking; put and timed offer do the
            // waiting.
            if (tasks.size() == 68) return false;
            tasks.add(task);
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override public final Runnable poll() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Returns null during a pause even when tasks are queued.
            if (delayNanos() > 0L) return null;
            Runnable value = (Runnable) tasks.poll();
            if (value != null) {
                // Wakes producers blocked in put or timed offer on a full queue.
                notEmpty.signalAll();
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    @Override public final void put(Object task) throws InterruptedException {
        Runnable value = (Runnable)task;
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // addTask locks again; the lock is reentrant and await releases every hold while
            // waiting, then the loop retries because a wake-up may not have freed a slot.
            while (!this.addTask(value)) {
                Condition condition = notEmpty;
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override public final boolean offer(Object task, long timeout, TimeUnit unit) throws InterruptedException {
        Runnable value = (Runnable)task;
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (!this.addTask(value)) {
                if (nanos <= 0L) {
                    return false;
                }
                Condition condition = notEmpty;
                // awaitNanos returns the time left. Example: a 1 ms timeout, woken after 0.4 ms
                // with the queue still full, leaves about 0.6 ms for the next round.
                nanos = condition.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override public final Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (this.tasks.isEmpty() || this.delayNanos() > 0L) {
                if (nanos <= 0L) {
                    return null;
                }
                long delay = this.delayNanos();
                long start = System.nanoTime();
                Condition condition = notEmpty;
                // Waits no longer than the pause remainder, so the loop rechecks when the pause
                // ends even with no signal. Example: a 10 ms budget and a 3 ms pause waits 3 ms.
                condition.awaitNanos(delay > 0L ? Math.min(nanos, delay) : nanos);
                nanos -= Math.max(0L, System.nanoTime() - start);
            }
            return this.poll();
        } finally {
            lock.unlock();
        }
    }

    @Override public final boolean remove(Object task) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            boolean removed = this.tasks.remove(task);
            if (removed) {
                notEmpty.signalAll();
            }
            return removed;
        } finally {
            lock.unlock();
        }
    }

    @Override public final Object peek() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Hides the head during a pause so peek agrees with poll.
            return this.delayNanos() > 0L ? null : (Runnable) this.tasks.peek();
        } finally {
            lock.unlock();
        }
    }

    @Override public final int size() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.tasks.size();
        } finally {
            lock.unlock();
        }
    }

    @Override public final Iterator iterator() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Copies under the lock; the iterator walks the copy, not in priority order, and
            // changes through it do not touch the queue.
            ArrayList snapshot = new ArrayList(tasks);
            return snapshot.iterator();
        } finally {
            lock.unlock();
        }
    }

    @Override public final int drainTo(Collection c, int maxElements) {
        PriorityQueue tasks = this.tasks;
        // Draining into itself is refused before any lock is taken.
        if (c == this) {
            RemoteDataLoader.throwIllegalMessage("Cannot drain CAT queue into itself");
            return 0;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int drained = 0;
            for (int i = 0; i < maxElements; ++i) {
                if (tasks.isEmpty()) break;
                // remove takes the head each time, so tasks come out in priority order; a
                // maxElements of 0 or less drains nothing.
                Object value = tasks.remove();
                c.add(value);
                ++drained;
            }
            notEmpty.signalAll();
            return drained;
        } finally {
            lock.unlock();
        }
    }

    @Override public final boolean offer(Object e) {
        return this.addTask((Runnable)e);
    }

    @Override public final Object take() throws InterruptedException {
        ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (true) {
                Object value;
                if (tasks.isEmpty()) {
                    Condition condition = notEmpty;
                    condition.await();
                    continue;
                } else {
                    // During a pause, waits at most the remaining delay and then rechecks.
                    long delay = this.delayNanos();
                    if (delay > 0L) {
                        Condition condition = notEmpty;
                        condition.awaitNanos(delay);
                        continue;
                    }
                    value = this.poll();
                }
                return value;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override public final int drainTo(Collection c) {
        return this.drainTo(c, Integer.MAX_VALUE);
    }

    @Override public final int remainingCapacity() {
        // Example: 60 queued tasks leave 8.
        return 68 - this.size();
    }
}
