package unnamed;

import android.util.Log;

/** Warnings that only go to the system log. */
public final class DebugLog {
    private static final String TAG = "Belleto";

    private DebugLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
