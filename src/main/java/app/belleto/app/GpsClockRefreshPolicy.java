package app.belleto.app;

/** Pure freshness rules for GPS clock refresh. */
final class GpsClockRefreshPolicy {
    static final long PERIODIC_REFRESH_MILLIS = 30L * 60L * 1000L;
    static final long RESUME_REFRESH_MILLIS = 2L * 60L * 1000L;
    static final long RETRY_MILLIS = 5L * 60L * 1000L;
    static final long LARGE_CORRECTION_MILLIS = 500L;

    /** Maximum offset past a slot boundary at which a clock correction may be applied. */
    static final long SLOT_BOUNDARY_APPLY_MILLIS = 750L;

    private GpsClockRefreshPolicy() {}

    /**
     * A missing fix (zero or less) or a fix later than now counts as infinitely old. Example: a
     * 3_000_000_000 ns gap is 3000 ms.
     */
    static long fixAgeMillis(long fixElapsedNanos, long nowElapsedNanos) {
        if (fixElapsedNanos <= 0L || nowElapsedNanos < fixElapsedNanos) return Long.MAX_VALUE;
        return (nowElapsedNanos - fixElapsedNanos) / 1_000_000L;
    }

    /**
     * @param suspendedMillis time spent away; at least {@link #RESUME_REFRESH_MILLIS}
     * forces a refresh.
     */
    static boolean shouldRefresh(long fixElapsedNanos, long nowElapsedNanos,
                                 long lastAttemptElapsedMillis, long suspendedMillis) {
        // A pause of at least 2 min forces a refresh. Otherwise the fix must be at least 30 min
        // old, and there must be no earlier attempt or one at least 5 min ago. The attempt time
        // must come from the same elapsed clock as now.
        return suspendedMillis >= RESUME_REFRESH_MILLIS
                || ((lastAttemptElapsedMillis <= 0L
                        || nowElapsedNanos / 1_000_000L - lastAttemptElapsedMillis >= RETRY_MILLIS)
                && fixAgeMillis(fixElapsedNanos, nowElapsedNanos) >= PERIODIC_REFRESH_MILLIS);
    }

    /**
     * Applies only within 750 ms after a boundary. floorMod keeps negative times in range.
     * Example: with a 15000 ms slot, 30600 gives 600 (allowed) and 31000 gives 1000 (refused).
     */
    static boolean safeToApply(long localUtcMillis, long slotMillis, boolean transmitLocked) {
        return !transmitLocked && slotMillis > 0L
                && Math.floorMod(localUtcMillis, slotMillis) <= SLOT_BOUNDARY_APPLY_MILLIS;
    }
}
