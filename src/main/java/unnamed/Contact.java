package unnamed;

/**
 * The logged QSO a pending QSO transaction points at (its completed QSO id), as the worked state
 * keeps it after a restart: the stored QSO's id, the partner's call and grid, the reports
 * exchanged and when the QSO ended.
 */
public final class Contact {
    public final String id;
    public final String call;
    public final String grid;
    public final String rstSent;
    public final String rstReceived;
    public final long endMillis;

    public Contact(String id, String call, String grid, String rstSent, String rstReceived, long endMillis) {
        this.id = id == null ? "" : id;
        this.call = call == null ? "" : call;
        this.grid = grid == null ? "" : grid;
        this.rstSent = rstSent == null ? "" : rstSent;
        this.rstReceived = rstReceived == null ? "" : rstReceived;
        this.endMillis = endMillis;
    }
}
