package unnamed;

/**
 * One point of an SWR sweep: the transmit frequency, the dial frequency it was keyed at, the
 * median SWR and the power read with it, whether the point was measured, the attempt that gave it
 * and, for a failed point, why. A failed point has no SWR or power.
 */
public final class CqTransmitTarget {
    public final long frequencyHz;
    public final long dialFrequencyHz;
    public final Double swr;
    public final Double power;
    public final boolean measured;
    public final int attempt;
    public final String reason;

    public CqTransmitTarget(long frequencyHz, long dialFrequencyHz, Double swr, Double power, boolean measured,
            int attempt, String reason) {
        this.frequencyHz = frequencyHz;
        this.dialFrequencyHz = dialFrequencyHz;
        this.swr = swr;
        this.power = power;
        this.measured = measured;
        this.attempt = attempt;
        this.reason = reason == null ? "" : reason;
    }
}
