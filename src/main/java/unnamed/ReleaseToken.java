package unnamed;

/**
 * The one transmit reservation that {@link TxCoordinator} hands out: who holds the transmitter and
 * for which half-open interval [startMillis, endMillis). Only a token whose id matches the held
 * one can release it.
 */
public final class ReleaseToken {
    public final long id;
    public final Owner2 kind;
    public final long startMillis;
    public final long endMillis;

    public ReleaseToken(long id, Owner2 kind, long startMillis, long endMillis) {
        this.id = id;
        this.kind = kind;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
