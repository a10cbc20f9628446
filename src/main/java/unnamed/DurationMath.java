package unnamed;

/**
 * Arithmetic on raw durations as the coroutine timeouts encode them: the value shifted left by
 * one, the low bit 0 for nanoseconds and 1 for milliseconds, with the largest millisecond values
 * standing for plus and minus infinity.
 */
public final class DurationMath {
    private DurationMath() {
    }

    public static final int SIGN_ZERO = 0;
    public static final long MAX_MILLIS = 4611686018427387903L;
    public static final long MAX_NANOS_IN_MILLIS = 4611686018426L;
    public static final long INFINITE = (MAX_MILLIS << 1) + 1L;
    public static final long NEG_INFINITE = ((-MAX_MILLIS) << 1) + 1L;

    public static boolean isInfinite(long rawValue) {
        return rawValue == INFINITE || rawValue == NEG_INFINITE;
    }

    /**
     * Sums a millisecond value and a nanosecond value. The result stays in nanoseconds while it
     * fits that range, and is otherwise given in milliseconds, clamped to the finite range.
     */
    public static long addMixed(long thisMillis, long otherNanos) {
        long otherMillis = otherNanos / 1000000L;
        long resultMillis = thisMillis + otherMillis;
        if (-MAX_NANOS_IN_MILLIS <= resultMillis && resultMillis <= MAX_NANOS_IN_MILLIS) {
            long otherNanoRemainder = otherNanos - otherMillis * 1000000L;
            return (resultMillis * 1000000L + otherNanoRemainder) << 1;
        }
        long clamped = Math.max(-MAX_MILLIS, Math.min(MAX_MILLIS, resultMillis));
        return (clamped << 1) + 1L;
    }
}
