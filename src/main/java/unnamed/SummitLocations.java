package unnamed;

import app.belleto.app.CatalogImporter;

/**
 * A location set of the nearby selection beside ParkLocations: kind 0 holds the SOTA summits of
 * the stored summit catalog in its format; kinds 1 and 2 hold the file-backed catalogs, which are the
 * CatalogImporter of the same kind (1 = WWBOTA, 2 = WWFF).
 */
public final class SummitLocations implements LocationSet {
    public final int kind;
    public final CatalogStateHolder catalog;
    public final CatalogFormat format;
    public final CatalogImporter files;

    public SummitLocations(CatalogStateHolder catalog, CatalogFormat format) {
        this.kind = 0;
        this.catalog = catalog;
        this.format = format;
        this.files = null;
    }

    public SummitLocations(int kind, CatalogImporter files) {
        this.kind = kind;
        this.catalog = null;
        this.format = null;
        this.files = files;
    }

    @Override
    public ProgramId program() {
        switch (kind) {
            case 0:
                return ProgramId.SOTA;
            case 1:
                return ProgramId.WWBOTA;
            case 2:
                return ProgramId.WWFF;
            default:
                throw new IllegalStateException("No location set of kind " + kind);
        }
    }
}
