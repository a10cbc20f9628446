package unnamed;

/**
 * Throws IllegalArgumentException with the given message. The callers follow each call with a
 * throw or return of their own, which the compiler needs but which never runs.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static void illegal(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void raiseArgumentMessage(String message) {
        throw new IllegalArgumentException(message);
    }
}
