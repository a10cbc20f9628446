package unnamed;

/**
 * Holds the log store that persistence work is queued on.
 */
public final class StoreRef {
    public final LogStore store;

    public StoreRef(LogStore store) {
        this.store = store;
    }
}
