package unnamed;

/**
 * A catalog's standing as its cache reports it: whether a catalog is active, how many records it
 * holds, and the time span it covers (start in maxDelay, end in initialDelay, epoch millis; 0 when
 * none is active).
 */
public final class RetryPolicy2 {
    public final boolean active;
    public final int maxCount;
    public final long maxDelay;
    public final long initialDelay;

    public RetryPolicy2(boolean active, int maxCount, long maxDelay, long initialDelay) {
        this.active = active;
        this.maxCount = maxCount;
        this.maxDelay = maxDelay;
        this.initialDelay = initialDelay;
    }
}
