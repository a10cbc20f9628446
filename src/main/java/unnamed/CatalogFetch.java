package unnamed;

/**
 * The refresh slot of a downloaded catalog's source (kind 0: the POTA park catalog), beside the
 * file-backed catalogs' RunTask: the updater whose download it asks for.
 */
public final class CatalogFetch {
    public final CatalogUpdater updater;
    public final int kind;

    public CatalogFetch(CatalogUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }
}
