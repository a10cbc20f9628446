package unnamed;

/**
 * Active count and version of a counter read together, so two reads can be compared, and the
 * time of the read.
 */
public final class CounterSnapshot {
    public final int active;
    public final long version;
    public final long time;

    public CounterSnapshot(int active, long version) {
        this.active = active;
        this.version = version;
        this.time = Clock.nowMillis();
    }
}
