package unnamed;

import android.util.Log;

/** Reports a state the code does not expect to reach, with the caller's stack, and goes on. */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    public static void reportUnexpected() {
        Log.e("Belleto", "unexpected state", new IllegalStateException("unexpected state"));
    }
}
