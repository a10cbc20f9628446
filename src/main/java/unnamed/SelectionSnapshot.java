package unnamed;

/**
 * The operator's station selection as the station list keys its CQ rows: count is the number of
 * selection changes so far, read and written under this object's monitor. A row keyed before a
 * change no longer matches after it, so the row is built again.
 */
public final class SelectionSnapshot {
    public int count;

    /** Counts one selection change. */
    public synchronized void changed() {
        ++count;
    }
}
