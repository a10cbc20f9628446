package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Throws the exception that a failed check calls for. Each method always throws; callers may
 * still write a return after it for the compiler.
 */
public final class Failures {
    private Failures() {
    }

    /** A state that must not happen: IllegalStateException. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** The message is put together from three parts, as in "Handler 'x' is already ...". */
    public static void fail(String prefix, Object value, String suffix) {
        throw new IllegalStateException(prefix + value + suffix);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void failWith(String message, Exception cause) {
        throw new IllegalStateException(message, cause);
    }

    /** A branch that no value reaches. */
    public static void failUnexpected() {
        throw new IllegalStateException("Unexpected value");
    }

    /** An argument or input the caller should not have given: IllegalArgumentException. */
    public static void raise(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void missingInput(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /** The work was cancelled before it could finish. */
    public static void cancelled(String message) {
        throw new CancellationException(message);
    }
}
