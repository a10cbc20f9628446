package unnamed;

import android.app.ActivityManager;

import java.util.List;

/**
 * Thin wrappers over ActivityManager.getHistoricalProcessExitReasons.
 */
public abstract class ProcessExitReasons {
    public static List getAllExitReasons(ActivityManager activityManager) {
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static List getExitReasonsForProcess(ActivityManager activityManager, String processName) {
        // The name goes in as the package argument with pid 0 and limit 1, so at most one record
        // comes back.
        return activityManager.getHistoricalProcessExitReasons(processName, 0, 1);
    }
}
