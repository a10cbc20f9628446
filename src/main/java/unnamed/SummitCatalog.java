package unnamed;

/**
 * The SOTA summit catalog, as the park catalog is PotaCatalogStore: it starts from its bundled
 * copy (AssetSource kind 1), and the summit CatalogUpdater fills it with each downloaded list.
 */
public final class SummitCatalog {
    public final AssetSource assets;

    public SummitCatalog(AssetSource assets) {
        this.assets = assets;
    }
}
