/*
 * Decides whether PCM audio may be emitted now and, if so, splits a budget of maxLeadSamples into
 * a lead part for the elapsed position and a tail part for the time left, converting milliseconds
 * to samples at 48,000 per second. computeWindow returns either a valid window or the invalid
 * shape from empty(), and millisToSamples saturates at Long.MAX_VALUE instead of overflowing.
 */
package unnamed;

/**
 * Accepted PCM emission window, split into lead and tail sample counts at 48 kHz.
 */
public final class AudioWindow {
    public final boolean valid;
    public final long startSamples;
    public final long lengthSamples;
    public final int firstPart;
    public final int secondPart;

    public AudioWindow(boolean valid, long absolutePosition, long sampleCount, int firstPart, int secondPart) {
        this.valid = valid;
        this.startSamples = absolutePosition;
        this.lengthSamples = sampleCount;
        this.firstPart = firstPart;
        this.secondPart = secondPart;
    }

    public static AudioWindow computeWindow(int maxLeadSamples, long priorTxSamples, long txStartElapsed,
                                            long nowElapsed, long acceptedUntilElapsed, long hardStartElapsed,
                                            long endElapsed) {
        // A budget of zero or less leaves nothing to split, so no window is produced.
        if (maxLeadSamples <= 0) return empty();
        long coveredMs = Math.max(0L, nowElapsed - txStartElapsed);
        long absolutePositionMs;
        try {
            // addExact makes an overflowing sum yield the empty window rather than a wrapped
            // negative position.
            absolutePositionMs = Math.addExact(Math.max(0L, priorTxSamples), coveredMs);
        } catch (ArithmeticException overflow) {
            return empty();
        }
        long remainingMs = Math.max(0L, endElapsed - nowElapsed);
        if (nowElapsed > acceptedUntilElapsed || absolutePositionMs > hardStartElapsed || remainingMs <= 0L) {
            return empty();
        }
        // The lead takes up to the whole budget and the tail gets only what is left: budget 48,000
        // with position 500 ms gives lead 24,000, and 2,000 ms remaining gives tail min(24,000,
        // 96,000) = 24,000.
        long preboundedLeadSamples = Math.min((long)maxLeadSamples, millisToSamples(absolutePositionMs));
        long preboundedTailSamples = Math.min((long)maxLeadSamples - preboundedLeadSamples, millisToSamples(remainingMs));
        // When the lead uses the whole budget the tail is zero and the window is rejected.
        if (preboundedTailSamples <= 0L) return empty();
        // Both parts are bounded by the int budget, so the casts keep their values.
        return new AudioWindow(true, absolutePositionMs, remainingMs,
                (int)preboundedLeadSamples, (int)preboundedTailSamples);
    }

    public static long millisToSamples(long durationMs) {
        if (durationMs <= 0L) return 0L;
        long seconds = durationMs / 1_000L;
        if (seconds > Long.MAX_VALUE / 48_000L) return Long.MAX_VALUE;
        long wholePart = seconds * 48_000L;
        // The remainder is below 1,000, so this product cannot overflow; 1,250 ms gives 48,000 +
        // 250 * 48,000 / 1,000 = 60,000 samples.
        long fractionalPart = (durationMs % 1_000L) * 48_000L / 1_000L;
        return wholePart > Long.MAX_VALUE - fractionalPart ? Long.MAX_VALUE : wholePart + fractionalPart;
    }

    public static AudioWindow empty() { return new AudioWindow(false, 0L, 0L, 0, 0); }
}
