package unnamed;

public final class TimedFlag {
    public final boolean enabled;
    public final int count;
    public final long timestamp;

    public TimedFlag(boolean enabled, int count, long timestamp) {
        this.enabled = enabled;
        this.count = count;
        this.timestamp = timestamp;
    }

    /**
     * Same as the three-argument constructor. The extra flag and long are not stored.
     */
    public TimedFlag(boolean enabled, boolean ignoredFlag, int count, long ignoredValue, long timestamp) {
        this.enabled = enabled;
        this.count = count;
        this.timestamp = timestamp;
    }

    /**
     * Parameter order is timestamp then enabled, the reverse of the field order. This shape carries
     * no count, so it is zero.
     */
    public TimedFlag(long timestamp, boolean enabled) {
        this.enabled = enabled;
        this.count = 0;
        this.timestamp = timestamp;
    }
}
