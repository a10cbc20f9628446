package unnamed;

/**
 * A task that becomes due a delay after it is made. The due time is kept in nanoseconds of
 * System.nanoTime, as the event loop's delayed tasks keep theirs.
 */
public abstract class ScheduledItem implements Runnable {
    public final long dueNanos;

    public ScheduledItem(long delayMillis) {
        this.dueNanos = System.nanoTime() + EventLoopBase.delayToNanos(delayMillis);
    }

    /** Whether the task is due at the given System.nanoTime reading. */
    public final boolean isDue(long nowNanos) {
        return nowNanos - dueNanos >= 0L;
    }

    @Override
    public String toString() {
        return "Delayed[nanos=" + dueNanos + "]";
    }
}
