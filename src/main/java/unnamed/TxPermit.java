package unnamed;

/**
 * When one transmission may key and must unkey, as delays in ms from the moment playback is
 * prepared, and how long the tail after the last sample may run before PTT drops.
 */
public final class TxPermit {
    public final long keyAt;
    public final long unkeyAt;
    public final long tailMillis;

    public TxPermit(long keyAt, long unkeyAt, long tailMillis) {
        if (keyAt < 0L || unkeyAt < keyAt || tailMillis < 0L) {
            throw new IllegalArgumentException("Invalid TX permit: key " + keyAt + ", unkey " + unkeyAt
                    + ", tail " + tailMillis);
        }
        this.keyAt = keyAt;
        this.unkeyAt = unkeyAt;
        this.tailMillis = tailMillis;
    }
}
