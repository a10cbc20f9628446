package unnamed;

/**
 * Pair of sequence counters read under the instance lock.
 */
public final class SequenceTracker {

    /**
     * The methods compare under the instance lock. Writers to these public fields must synchronize
     * on the same instance for the reads to be consistent.
     */
    public long pending;
    public long committed;

    /** True when the given sequence equals the committed one. */
    public synchronized boolean matchesCommitted(long sequence) {
        return committed == sequence;
    }

    /** True when the pending sequence equals the committed one. */
    public synchronized boolean isSynced() {
        return pending == committed;
    }

    /** Receiving is confirmed once the last requested switch to receive has been committed. */
    public synchronized boolean isReceiving() {
        return pending == committed;
    }

}
