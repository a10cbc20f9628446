package unnamed;

/**
 * Rejects a radio request with a message put together from three parts.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static void raise(String prefix, String detail, String suffix) {
        throw new IllegalArgumentException(prefix + detail + suffix);
    }
}
