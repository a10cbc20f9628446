package unnamed;

/**
 * What a stored reference catalog holds: whether one is stored at all, how many entries, its
 * revision and content hash, when it was last checked against the server and the ETag and
 * Last-Modified values to revalidate with.
 */
public final class CatalogSnapshot {
    public final boolean available;
    public final int count;
    public final int summitCount;
    public final long revision;
    public final String contentHash;
    public final long lastChecked;
    public final String etag;
    public final String lastModified;

    public CatalogSnapshot(boolean available, int count, long revision, String contentHash,
            long lastChecked, String etag, String lastModified) {
        this.available = available;
        this.count = count;
        this.summitCount = count;
        this.revision = revision;
        this.contentHash = contentHash;
        this.lastChecked = lastChecked;
        this.etag = etag;
        this.lastModified = lastModified;
    }

    /** A catalog is usable once something was stored and it has entries. */
    public boolean hasData() {
        return available && count > 0;
    }
}
