package unnamed;

/**
 * The token of one start of a work generation: IgnoreMap hands out one per WorkGenerationalId,
 * and the same token is given back to stop that start.
 */
public final class CatalogSlot {
    public final WorkGenerationalId id;

    public CatalogSlot(WorkGenerationalId id) {
        this.id = id;
    }
}
