package unnamed;

/**
 * One space-weather reading (the planetary Kp index, or the 10.7 cm solar flux) with the time it
 * was observed. observedAt is 0 when the feed gave the value without a usable time.
 */
public final class KpObservation {
    public final double value;
    public final long observedAt;

    public KpObservation(double value, long observedAt) {
        this.value = value;
        this.observedAt = observedAt;
    }

    @Override
    public String toString() {
        return "KpObservation[value=" + value + ", observedAt=" + observedAt + "]";
    }
}
