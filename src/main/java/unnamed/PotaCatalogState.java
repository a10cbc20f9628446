package unnamed;

/**
 * The single state row (id 1) of the POTA park catalog: which catalog generation is active, how
 * many parks it holds, when it was last checked and last updated, and the server's ETag and
 * Last-Modified for the next conditional download (null when the server sent none).
 */
public final class PotaCatalogState {
    public final int id;
    public final long activeGeneration;
    public final int parkCount;
    public final long checkedAtMillis;
    public final long updatedAtMillis;
    public final String etag;
    public final String lastModified;

    public PotaCatalogState(int id, long activeGeneration, int parkCount, long checkedAtMillis, long updatedAtMillis,
                            String etag, String lastModified) {
        this.id = id;
        this.activeGeneration = activeGeneration;
        this.parkCount = parkCount;
        this.checkedAtMillis = checkedAtMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.etag = etag;
        this.lastModified = lastModified;
    }
}
