package unnamed;

public final class SignalSample {
    public final long timeMillis;
    // The forward power in watts and the SWR read back while transmitting.
    public final Double power;
    public final Double swr;

    public SignalSample(long timeMillis, Double strength, Double ratio) {
        this.timeMillis = timeMillis;
        // Non-finite or negative strength, and a ratio below 1, are stored as null. For example, a
        // ratio of 0.5 becomes null.
        this.power = strength != null && Double.isFinite(strength) && strength >= 0.0
                ? strength : null;
        this.swr = ratio != null && Double.isFinite(ratio) && ratio >= 1.0 ? ratio : null;
    }
}
