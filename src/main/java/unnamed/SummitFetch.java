package unnamed;

/**
 * The refresh slot of the SOTA summit catalog's source, as CatalogFetch is the park catalog's:
 * the updater whose download it asks for.
 */
public final class SummitFetch {
    public final CatalogUpdater updater;
    public final int kind;

    public SummitFetch(CatalogUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }
}
