package unnamed;

public final class TimedFlag {
    public final boolean enabled;
    public final long timestamp;

    /**
     * Parameter order is timestamp then enabled, the reverse of the field order.
     */
    public TimedFlag(long timestamp, boolean enabled) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
