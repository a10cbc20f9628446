/*
 * Decides whether a heard station has gone quiet long enough to count as on standby, which needs
 * both a minimum wall-clock age and at least 40 expected windows since it was last heard.
 */
package app.belleto.app;

final class ActivatorQueueFreshness {
    static final int EXPECTED_WINDOWS_BEFORE_STANDBY = 40;

    static final long MINIMUM_WAIT_BEFORE_STANDBY_MILLIS = 15L * 60_000L;

    private ActivatorQueueFreshness() {
    }

    static boolean isStandby(StationRecord record, long referenceMillis) {
        // A record with no mode or no positive last-heard time is never standby.
        if (record == null || record.mode == null || record.lastHeardMillis <= 0L) {
            return false;
        }
        long ageMillis = Math.max(0L, referenceMillis - record.lastHeardMillis);
        if (ageMillis < standbyAfterMillis(record.mode)) return false;
        return expectedWindowsSinceHeard(record, referenceMillis)
                >= EXPECTED_WINDOWS_BEFORE_STANDBY;
    }

    static int expectedWindowsSinceHeard(StationRecord record, long referenceMillis) {
        if (record == null || record.mode == null || record.lastHeardMillis <= 0L) {
            return 0;
        }
        // One expected window spans two slots; with 15000 ms slots that is 30000 ms, so 20 minutes
        // since heard is 40 windows.
        long expectedPeriodMillis = Math.max(1L, record.mode.slotMillis * 2L);
        long windows = Math.max(0L, referenceMillis - record.lastHeardMillis)
                / expectedPeriodMillis;
        return (int) Math.min(Integer.MAX_VALUE, windows);
    }

    static long standbyAfterMillis(DigitalMode mode) {
        if (mode == null) return MINIMUM_WAIT_BEFORE_STANDBY_MILLIS;
        // With 15000 ms slots this is 15000 × 40 × 2 = 1,200,000 ms (20 minutes), above the
        // 15-minute floor; slots short enough to fall below it use the floor.
        return Math.max(MINIMUM_WAIT_BEFORE_STANDBY_MILLIS,
                mode.slotMillis * (long) EXPECTED_WINDOWS_BEFORE_STANDBY * 2L);
    }
}
