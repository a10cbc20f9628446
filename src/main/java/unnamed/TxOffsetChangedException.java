package unnamed;

/**
 * The TX audio offset changed while a CQ transmission was being prepared, so the prepared
 * audio is at the wrong offset and PTT is not keyed.
 */
public final class TxOffsetChangedException extends Exception {
    public TxOffsetChangedException(String message) {
        super(message);
    }
}
