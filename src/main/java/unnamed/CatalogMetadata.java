package unnamed;

/**
 * The side file of a stored park catalog: when its metadata and its data were last fetched, and
 * the ETag and Last-Modified values to revalidate with. Zero times mean unknown.
 */
public final class CatalogMetadata {
    public final long metadataMillis;
    public final long catalogMillis;
    public final String name;
    public final String label;

    public CatalogMetadata(long metadataMillis, long catalogMillis, String name, String label) {
        this.metadataMillis = metadataMillis;
        this.catalogMillis = catalogMillis;
        this.name = name;
        this.label = label;
    }

    /** No side file, or one that could not be read. */
    public static CatalogMetadata empty() {
        return new CatalogMetadata(0L, 0L, "", "");
    }
}
