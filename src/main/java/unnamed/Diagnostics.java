package unnamed;

import android.util.Log;

/**
 * Warnings and failed checks of the startup and storage code, and the clock a catalog reads
 * (kind 1 for the remote catalog, 0 for the local one).
 */
public final class Diagnostics {
    public final int kind;
    public final Clocks clocks;

    public Diagnostics(int kind, Clocks clocks) {
        this.kind = kind;
        this.clocks = clocks;
    }

    /** Logs a condition that is handled where it is found. */
    public static void warn(String message) {
        try {
            Log.w("BelleTo", message);
        } catch (RuntimeException | LinkageError ignored) {
            // Logging must never break the caller.
        }
    }

    /** A state the code cannot go on from. */
    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** A branch that no value reaches. */
    public static void report() {
        throw new IllegalStateException("Unexpected state");
    }
}
