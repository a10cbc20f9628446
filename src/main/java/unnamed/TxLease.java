package unnamed;

/**
 * A transmit lease as the keying check sees it: the TX session it was granted to and the moment
 * (ms) it runs out.
 */
public final class TxLease {
    public final long sessionId;
    public final long expiresAt;

    public TxLease(long sessionId, long expiresAt) {
        this.sessionId = sessionId;
        this.expiresAt = expiresAt;
    }
}
