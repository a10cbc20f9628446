package unnamed;

/**
 * Ends a path that a guard has closed: a state that cannot continue, or a refused request.
 */
public final class Guards {
    private Guards() {
    }

    public static void fail() {
        throw new IllegalStateException("Check failed.");
    }

    public static void refuse(String message) {
        throw new IllegalStateException(message);
    }
}
