package unnamed;

/**
 * The timing permit issued with a lease: the same session and expiry as the lease, the last moment
 * keying may start (inclusive) and the end of the permit's validity (exclusive).
 */
public final class TxTimingPermit {
    public final long sessionId;
    public final long expiresAt;
    public final long keyDeadline;
    public final long validUntil;

    public TxTimingPermit(long sessionId, long expiresAt, long keyDeadline, long validUntil) {
        this.sessionId = sessionId;
        this.expiresAt = expiresAt;
        this.keyDeadline = keyDeadline;
        this.validUntil = validUntil;
    }
}
