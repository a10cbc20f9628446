package unnamed;

/**
 * A three-part status snapshot: a flag, a count and a time. A catalog refresher reports whether it
 * is active, its limit and when it ends; the phone link reports whether it is ready, how many
 * seconds of TX audio are buffered and the elapsed realtime. A cache snapshot adds its loaded
 * count and its batching limits.
 */
public final class Snapshot2 {
    public final boolean first;
    public final int second;
    public final long third;
    public final boolean active;
    public final boolean ready;
    public final int limit;
    public final int bufferedSeconds;
    public final long endMillis;
    public final long elapsedMillis;
    public final int maxCount;
    public final long maxDelay;
    public final long initialDelay;

    public Snapshot2(boolean flag, int count, long time) {
        this(flag, count, 0, time, 0L);
    }

    public Snapshot2(boolean active, int loaded, int maxCount, long maxDelay, long initialDelay) {
        this.first = active;
        this.second = loaded;
        this.third = maxDelay;
        this.active = active;
        this.ready = active;
        this.limit = loaded;
        this.bufferedSeconds = loaded;
        this.endMillis = maxDelay;
        this.elapsedMillis = maxDelay;
        this.maxCount = maxCount;
        this.maxDelay = maxDelay;
        this.initialDelay = initialDelay;
    }
}
