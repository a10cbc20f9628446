package unnamed;

import android.util.Log;

/**
 * Reports a broken precondition to the app log. The callers decide what happens next: most throw
 * right after the call, some give up on the operation and return.
 */
public final class Log2 {
    static final String TAG = "BelleTo";

    /** The Android log priority an instance writes at (QsoLogRepository keeps one at 7, Log.ASSERT). */
    public final int priority;

    private Log2() {
        this(Log.ERROR);
    }

    public Log2(int priority) {
        this.priority = priority;
    }

    /** Writes the message at this instance's priority. */
    public void log(String message) {
        Log.println(priority, TAG, message);
    }

    /** A required argument or dependency is missing or invalid. */
    public static void fail(String message) {
        Log.e(TAG, message);
    }

    /** A required dependency or state is missing. */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** A value built from invalid parts was refused. */
    public static void reportInvalid(String message) {
        Log.e(TAG, message);
    }

    /** An identity or record is incomplete. */
    public static void h(String message) {
        Log.e(TAG, message);
    }

    /** Something unexpected that the caller steps around. */
    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
