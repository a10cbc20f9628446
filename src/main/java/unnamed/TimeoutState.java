package unnamed;

public final class TimeoutState {
    public boolean forced;
    public long lastSeen;
    public long deadline;

    public boolean isValidAt(long time) {
        // forced overrides everything. Otherwise Long.MIN_VALUE in lastSeen means never seen, and
        // the deadline itself already counts as expired.
        return this.forced || this.lastSeen != Long.MIN_VALUE && time < this.deadline;
    }
}
