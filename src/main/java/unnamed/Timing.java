package unnamed;

import android.os.SystemClock;

/**
 * Timing rules of the location refresh that the attach's foreground step applies
 * (AppSupport.onForeground).
 */
public final class Timing {

    private Timing() {
    }

    /**
     * Whether the GNSS fix needs refreshing on return to the foreground: only a GNSS source asks
     * for fixes; then a missing fix (lastFixAt below 0), a fix older than maxAge or a pause at
     * least as long as the refresh interval makes it stale. Times are elapsedRealtime
     * milliseconds, as GnssState keeps them.
     */
    public static boolean isFixStale(long interval, long maxAge, long lastFixAt, boolean fromGnss, long pausedFor) {
        if (!fromGnss) {
            return false;
        }
        if (lastFixAt < 0L) {
            return true;
        }
        long age = Math.max(0L, SystemClock.elapsedRealtime() - lastFixAt);
        return age > maxAge || (interval > 0L && pausedFor >= interval);
    }
}
