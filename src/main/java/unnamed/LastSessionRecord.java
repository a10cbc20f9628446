package unnamed;

/**
 * The POTA catalog's state row as the catalog code reads it: id is the active park generation,
 * limit the number of parks it holds, startMillis and endMillis when it was last checked and last
 * updated, name and label the server's ETag and Last-Modified (null when the server sent none).
 * stateId is the row's key, always 1.
 */
public final class LastSessionRecord {
    public final int stateId;
    public final long id;
    public final int limit;
    public final long startMillis;
    public final long endMillis;
    public final String name;
    public final String label;

    public LastSessionRecord(int stateId, long id, int limit, long startMillis, long endMillis, String name, String label) {
        this.stateId = stateId;
        this.id = id;
        this.limit = limit;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.name = name;
        this.label = label;
    }

    /** The same row as the database query returns it. */
    public static LastSessionRecord of(PotaCatalogState state) {
        return state == null ? null : new LastSessionRecord(state.id, state.activeGeneration, state.parkCount,
                state.checkedAtMillis, state.updatedAtMillis, state.etag, state.lastModified);
    }
}
