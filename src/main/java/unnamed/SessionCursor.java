package unnamed;

/**
 * The sender's transmit reservation: the mode it was made for, when it expires (-1 for none) and
 * its state (1 idle). Callers lock on the cursor.
 */
public final class SessionCursor {
    public FtMode mode;
    public long expiresAt = -1L;
    public int state = 1;

    /** Back to no reservation. */
    public void reset() {
        mode = null;
        expiresAt = -1L;
        state = 1;
    }

    public void clear() {
        synchronized (this) {
            reset();
        }
    }
}
