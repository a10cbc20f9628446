package unnamed;

public final class TimeoutState {
    public boolean forced;
    public long lastSeen;
    public long deadline;
    /**
     * As ClockController's wall-clock monitor: the last wall-minus-elapsed offset seen, whether a
     * baseline exists yet, and the smallest jump in ms that counts as a clock change.
     */
    public long lastOffset;
    public boolean initialized;
    public long threshold;

    public boolean isValidAt(long time) {
        // forced overrides everything. Otherwise Long.MIN_VALUE in lastSeen means never seen, and
        // the deadline itself already counts as expired.
        return this.forced || this.lastSeen != Long.MIN_VALUE && time < this.deadline;
    }
}
