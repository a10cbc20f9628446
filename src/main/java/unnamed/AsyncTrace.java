/*
 * Forwards async trace begin, end and the enabled check to android.os.Trace, swapping the
 * cookie-first arguments into the platform's name-first order.
 */
package unnamed;

import android.os.Trace;

/** Thin wrapper around android.os.Trace async sections. */
public abstract class AsyncTrace {
    public static void beginAsync(int cookie, String name) {
        Trace.beginAsyncSection(name, cookie);
    }

    public static void endAsync(int cookie, String name) {
        Trace.endAsyncSection(name, cookie);
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
