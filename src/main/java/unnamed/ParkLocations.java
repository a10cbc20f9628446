package unnamed;

/**
 * The POTA parks as a location set of the nearby selection: the park catalog store and the format
 * its entries are read in.
 */
public final class ParkLocations implements LocationSet {
    public final PotaCatalogStore catalog;
    public final CatalogFormat format;

    public ParkLocations(PotaCatalogStore catalog, CatalogFormat format) {
        this.catalog = catalog;
        this.format = format;
    }

    @Override
    public ProgramId program() {
        return ProgramId.POTA;
    }
}
