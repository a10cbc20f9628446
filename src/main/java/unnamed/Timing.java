package unnamed;

import android.os.SystemClock;

import app.belleto.app.MainActivity;

/**
 * Timing rules of the location refresh that the attach's foreground step applies
 * (AppSupport.onForeground), and the attach step that prepares the activity's clock.
 */
public final class Timing {

    private Timing() {
    }

    /**
     * Builds the activity's clock controller (GNSS tracking, Android network time and decode
     * alignment) over the app preferences, the location service and the UI handler, and keeps it
     * as the clock holder that the grid, clock and settings screens read. Its status goes to the
     * shared activity binding's log. Runs in the attach once preferences, the location service
     * and the binding exist, and before the audio pieces that show the clock.
     */
    public static void prepare(MainActivity activity) {
        if (activity.preferences == null || activity.handler == null
                || !(activity.services.dispatcher instanceof ActivityBinding)) {
            Checks.fail("Clock dependencies are required.");
            throw null;
        }
        // The status goes through a binding whose host is the screen's clock host: the
        // decode-timing correction asks it whether TX is idle and has it redraw the clock.
        ActivityBinding clockBinding = new ActivityBinding(((ActivityBinding) activity.services.dispatcher).bridge,
                (ClockHost) activity.controllers.clockHost);
        SessionAdapter clockStatus = new SessionAdapter(clockBinding);
        // The correction reads the session's mode, TX coordinator and decode tab through the
        // host: the binding with the hub on the activity's bridge.
        clockStatus.host = new SessionHost(clockBinding, (RuntimeServiceHub) activity.controllers.runtimeHub);
        ClockController controller = new ClockController(activity, activity.preferences,
                activity.locationManager, activity.handler, clockStatus);
        activity.clockHolder = new ClockOwnerRef(controller);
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
