package unnamed;

/**
 * A UTC reading taken at a known point of the elapsed-realtime clock: epochMillis was true when
 * elapsedRealtime read elapsedNanos, during the boot numbered clockId. The reading can be carried
 * forward by the elapsed time since, but only within the same boot. -1 in any field marks a
 * missing observation.
 */
public final class TimeObservation {
    public final long epochMillis;
    public final long elapsedNanos;
    public final int clockId;

    public TimeObservation(long epochMillis, long elapsedNanos, int clockId) {
        this.epochMillis = epochMillis;
        this.elapsedNanos = elapsedNanos;
        this.clockId = clockId;
    }

    /** False for the -1 placeholders that stand for no observation. */
    public boolean isValid() {
        return epochMillis > 0L && elapsedNanos >= 0L && clockId >= 0;
    }

    @Override
    public String toString() {
        return "TimeObservation(epochMillis=" + epochMillis + ", elapsedNanos=" + elapsedNanos
                + ", clockId=" + clockId + ")";
    }
}
