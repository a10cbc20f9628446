package unnamed;

import java.util.Objects;

/** Argument and state checks shared by callers that fail the same way. */
public final class Checks {
    /** A required argument or precondition does not hold. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /** A case that the code lists every possibility for was reached anyway. */
    public static void throwUnexpected() {
        throw new IllegalStateException("Unexpected value");
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** A required value is null. */
    public static void requireValue(Object value) {
        if (value == null) {
            throw new NullPointerException("Required value was null.");
        }
    }
}
