package unnamed;

/** A stored record changed under an edit, so the edit would overwrite someone else's change. */
public class ConflictException extends IllegalStateException {
    public ConflictException(String message) {
        super(message);
    }
}
