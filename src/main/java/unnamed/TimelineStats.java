/*
 * Holds timeline counters and the largest residual, and describe() formats them into one US-locale
 * log line.
 */
package unnamed;

import java.util.Locale;

public final class TimelineStats {
    public final long hardware;
    public final long fallback;
    public final long discontinuities;
    public final long frames;
    public final double maxResidual;

    public TimelineStats(long hardware, long fallback, long discontinuities, long frames, double maxResidual) {
        this.hardware = hardware;
        this.fallback = fallback;
        this.discontinuities = discontinuities;
        this.frames = frames;
        this.maxResidual = maxResidual;
    }

    public final String describe() {
        // Longs print as integers and maxResidual with two decimals plus "ms", so 1.234 prints as
        // "maxResidual:1.23ms".
        return String.format(
                Locale.US,
                "timeline=hardware:%d fallback:%d discontinuities:%d frames:%d maxResidual:%.2fms",
                hardware,
                fallback,
                discontinuities,
                frames,
                maxResidual
        );
    }
}
