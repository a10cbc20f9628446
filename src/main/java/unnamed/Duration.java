package unnamed;

public abstract class Duration implements Comparable {
    public static final int SIGN_ZERO;
    public static final long INFINITE;
    public static final long NEG_INFINITE;

    static {
        SIGN_ZERO = 0;
        int mode = DurationDefaults.mode;
        INFINITE = Contracts.encodeInlineDuration(4611686018427387903L);
        NEG_INFINITE = Contracts.encodeInlineDuration(-4611686018427387903L);
    }

    /**
     * Adds right to left, where one left unit is 1,000,000 right units; the sum is shifted left
     * one bit. E.g. 2 and 3,500,000 give (5,000,000 + 500,000) << 1 = 11,000,000. Out-of-range
     * sums are clamped and encoded.
     */
    public static final long plus(long left, long right) {
        long rightMicros = right / 1000000L;
        long leftMillis;
        if (-4611686018426L <= (leftMillis = left + rightMicros) && leftMillis < 4611686018427L) {
            int mode = DurationDefaults.mode;
            return (leftMillis * 1000000L + (right - rightMicros * 1000000L)) << 1;
        } else
            return Contracts.encodeInlineDuration(TextUtils2.clampLong(leftMillis, -4611686018427387903L, 4611686018427387903L));
    }

    public static final boolean isInfinite(long value) {
        return value == INFINITE || value == NEG_INFINITE;
    }
}
