/*
 * Immutable sample figures with two checks, one for completeness and one for validity.
 */
package unnamed;

public final class SampleStats {
    public final long lastSeen;
    public final long sampleCount;
    public final double fraction;
    public final double ratio;

    public SampleStats(long sampleCount, double fraction, double ratio, long lastSeen) {
        this.sampleCount = sampleCount;
        this.fraction = fraction;
        this.ratio = ratio;
        this.lastSeen = lastSeen;
    }

    public boolean isComplete() {
        // Complete when ratio reaches 0.9 or lastSeen is positive, so ratio 0.5 with lastSeen 0 is
        // not complete.
        return ratio >= 0.9 || lastSeen > 0;
    }

    public boolean isValid() {
        // NaN or infinite values fail, as does a fraction below 0.001 or a ratio below 0.003.
        return Double.isFinite(fraction) && Double.isFinite(ratio)
                && fraction >= 0.001 && ratio >= 0.003;
    }
}
