package unnamed;

public final class SignalSample {
    public final long timeMillis;
    public final Double strength;
    public final Double ratio;

    public SignalSample(long timeMillis, Double strength, Double ratio) {
        this.timeMillis = timeMillis;
        // Non-finite or negative strength, and a ratio below 1, are stored as null. For example, a
        // ratio of 0.5 becomes null.
        this.strength = strength != null && Double.isFinite(strength) && strength >= 0.0
                ? strength : null;
        this.ratio = ratio != null && Double.isFinite(ratio) && ratio >= 1.0 ? ratio : null;
    }
}
