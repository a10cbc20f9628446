package unnamed;

/** A record changed or disappeared after the operator opened it, so an edit would overwrite it. */
public final class ChangedRecordException extends RuntimeException {
    public ChangedRecordException(String message) {
        super(message);
    }
}
