package unnamed;

/** Active count and version of a counter read together, so two reads can be compared. */
public final class CounterSnapshot {
    public final int active;
    public final long version;

    public CounterSnapshot(int active, long version) {
        this.active = active;
        this.version = version;
    }
}
