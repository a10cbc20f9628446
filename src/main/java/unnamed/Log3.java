package unnamed;

import android.util.Log;

/**
 * Reports failures of radio, storage and network operations to the app log, with the cause where
 * there is one. The callers decide what happens next, usually returning a failed result.
 */
public final class Log3 {
    /** Which part of the app logs through this instance. */
    public final int kind;

    public Log3(int kind) {
        this.kind = kind;
    }

    public static void log(String message) {
        Log.i(Log2.TAG, message);
    }

    public static void warn(String message) {
        Log.w(Log2.TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(Log2.TAG, message);
    }

    public static void warnWithCause(String message, Throwable cause) {
        Log.w(Log2.TAG, message, cause);
    }

    public static void error(String message) {
        Log.e(Log2.TAG, message);
    }

    public static void error(String message, Throwable cause) {
        Log.e(Log2.TAG, message, cause);
    }

    public static void errorWithCause(String message, Throwable cause) {
        Log.e(Log2.TAG, message, cause);
    }

    public static void logError(String message) {
        Log.e(Log2.TAG, message);
    }

    public static void logError(String message, Throwable cause) {
        Log.e(Log2.TAG, message, cause);
    }

    public static void fail(String message) {
        Log.e(Log2.TAG, message);
    }

    /** The message goes after the prefix, as in "Import failed: " + detail. */
    public static void failWithPrefix(String message, String prefix) {
        Log.e(Log2.TAG, prefix + message);
    }

    /** A failure the operator has to act on. */
    public static void alert(String message) {
        Log.e(Log2.TAG, message);
    }
}
