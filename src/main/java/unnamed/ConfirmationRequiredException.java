package unnamed;

/** An operation needs the operator's explicit confirmation before it may run. */
public final class ConfirmationRequiredException extends IllegalStateException {
    public ConfirmationRequiredException(String message) {
        super(message);
    }
}
