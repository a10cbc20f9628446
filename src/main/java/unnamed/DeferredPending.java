package unnamed;

/**
 * A contact whose log write failed and waits in the pending journal: the entry, which side
 * called, and why the write failed.
 */
public final class DeferredPending {
    public final QsoRecord2 entry;
    public final CallDirection origin;
    public final String reason;

    public DeferredPending(QsoRecord2 entry, CallDirection origin, String reason) {
        this.entry = entry;
        this.origin = origin;
        this.reason = reason;
    }
}
