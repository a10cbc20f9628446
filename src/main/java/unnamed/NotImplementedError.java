package unnamed;

/** Error thrown for an operation that is not implemented. */
public final class NotImplementedError extends Error {

    /**
     * The int argument is ignored. The message is always the same.
     */
    public NotImplementedError(int ignored) {
        super("An operation is not implemented.");
    }

    public NotImplementedError(String message) {
        super(message);
    }
}
