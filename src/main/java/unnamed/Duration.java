/*
 * Static helpers for a packed long duration whose low bit selects the encoding, plus infinity
 * checks against the limits from DurationMath.
 */
package unnamed;

public abstract class Duration implements Comparable {
    public static final int SIGN_ZERO;
    public static final long INFINITE;
    public static final long NEG_INFINITE;

    static {
        SIGN_ZERO = 0;
        INFINITE = DurationMath.INFINITE;
        NEG_INFINITE = DurationMath.NEG_INFINITE;
    }

    /**
     * Adds right / 1000000 to left; inside the window the sum is scaled back by 1000000, right's
     * remainder is added and the result is shifted so the low bit is 0. For example, left 5 and
     * right 2500000 give 7, then 7500000, returned as 15000000.
     */
    public static final long plus(long left, long right) {
        long rightMicros = right / 1000000L;
        long leftMillis;
        if (-4611686018426L <= (leftMillis = left + rightMicros) && leftMillis < 4611686018427L) {
            return (leftMillis * 1000000L + (right - rightMicros * 1000000L)) << 1;
        } else
            // Millisecond encoding: the clamped value shifted left, low bit 1.
            return (Math.max(-4611686018427387903L, Math.min(4611686018427387903L, leftMillis)) << 1) + 1L;
    }

    public static final boolean isInfinite(long value) {
        return value == INFINITE || value == NEG_INFINITE;
    }
}
