package unnamed;

/**
 * The single state row (id 1) of a summit catalog: which catalog generation is active, how many
 * summits it holds, when it was last checked and last updated, and the server's ETag and
 * Last-Modified for the next conditional download (null when the server sent none).
 */
public final class Generation {
    public final int id;
    public final long activeGeneration;
    public final int summitCount;
    public final long checkedAtMillis;
    public final long updatedAtMillis;
    public final String etag;
    public final String lastModified;
    /*
     * The same columns as the catalog session reads them (CatalogRepository.lastSession and the
     * session metadata update): the summit count is the session's limit, the check and update
     * times are its start and end, and the two text columns carry its name and label.
     */
    public final int limit;
    public final long startMillis;
    public final long endMillis;
    public final String name;
    public final String label;

    public Generation(int id, long activeGeneration, int summitCount, long checkedAtMillis, long updatedAtMillis,
                      String etag, String lastModified) {
        this.id = id;
        this.activeGeneration = activeGeneration;
        this.summitCount = summitCount;
        this.checkedAtMillis = checkedAtMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.etag = etag;
        this.lastModified = lastModified;
        this.limit = summitCount;
        this.startMillis = checkedAtMillis;
        this.endMillis = updatedAtMillis;
        this.name = etag;
        this.label = lastModified;
    }
}
