package unnamed;

/**
 * What is known of the shared activation location index after its stored catalog state was
 * read: whether the index is loaded and matches its tables, the counts it was built with, when it
 * was built, and the hash of the lineage it was built from.
 */
public final class IndexState {
    /** True only when the stored state exists and the table counts agree with it. */
    public final boolean loaded;
    public final int locationCount;
    public final int referenceCount;
    public final long builtAtMillis;
    /** Hash of the source lineage; compared with CatalogImporter.hash of a new fingerprint. */
    public final String lineageHash;

    public IndexState(boolean loaded, int locationCount, int referenceCount, long builtAtMillis, String lineageHash) {
        this.loaded = loaded;
        this.locationCount = locationCount;
        this.referenceCount = referenceCount;
        this.builtAtMillis = builtAtMillis;
        // An empty hash matches no fingerprint, so a state without one never counts as current.
        this.lineageHash = lineageHash == null ? "" : lineageHash;
    }

    @Override
    public String toString() {
        return "IndexState[loaded=" + loaded + ", locations=" + locationCount + ", references="
                + referenceCount + ", builtAt=" + builtAtMillis + "]";
    }
}
