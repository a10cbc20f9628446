package unnamed;

/**
 * Thrown when app startup cannot discover or create one of its initializers; the cause is the
 * failure that stopped it.
 */
public final class StartupFailure extends RuntimeException {

    public StartupFailure(Throwable cause) {
        super(cause);
    }
}
