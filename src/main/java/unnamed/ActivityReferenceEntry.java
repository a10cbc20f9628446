package unnamed;

/**
 * One row of the local activity_reference_cache table: a POTA or SOTA reference keyed by
 * "KIND|REFERENCE", with its name, whether it is active, and an access order used to trim the
 * least recently used rows.
 */
public final class ActivityReferenceEntry {
    public final long accessOrder;
    public final String id;
    public final String kind;
    public final String reference;
    public final String name;
    public final boolean active;

    public ActivityReferenceEntry(long accessOrder, String id, String kind, String reference, String name, boolean active) {
        this.accessOrder = accessOrder;
        this.id = id;
        this.kind = kind;
        this.reference = reference;
        this.name = name;
        this.active = active;
    }
}
