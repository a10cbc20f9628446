package unnamed;

import java.util.List;

/**
 * The POTA catalog read from the legacy tab-separated files before the move to SQLite: its parks,
 * the metadata and catalog times, and the catalog's name and label. An empty list means the
 * legacy files were missing or unreadable.
 */
public final class LegacyCatalog {
    public final List parks;
    public final long metadataMillis;
    public final long catalogMillis;
    public final String name;
    public final String label;

    public LegacyCatalog(List parks, long metadataMillis, long catalogMillis, String name, String label) {
        this.parks = parks;
        this.metadataMillis = metadataMillis;
        this.catalogMillis = catalogMillis;
        this.name = name;
        this.label = label;
    }
}
