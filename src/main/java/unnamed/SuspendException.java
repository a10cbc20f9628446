package unnamed;

/**
 * Thrown where a branch over a closed set of cases meets a value none of them covers: a state
 * the code holds cannot occur.
 */
public final class SuspendException extends RuntimeException {
    public SuspendException() {
        super();
    }

    public SuspendException(String message) {
        super(message);
    }

    public SuspendException(String message, Throwable cause) {
        super(message, cause);
    }
}
