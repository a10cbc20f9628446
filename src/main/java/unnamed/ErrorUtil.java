package unnamed;

/**
 * Turns a reflection failure while creating a class's instance into a RuntimeException naming the
 * class.
 */
public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static void throwWithCause(String message, Class type, Exception cause) {
        throw new RuntimeException(message + type, cause);
    }
}
