package unnamed;

/**
 * The TX window selection changed while a CQ transmission was being prepared, so the prepared
 * audio no longer fits and PTT is not keyed.
 */
public final class TxWindowChangedException extends Exception {
    public TxWindowChangedException(String message) {
        super(message);
    }
}
