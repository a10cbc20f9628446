package unnamed;

/**
 * Stored row of a station worked in the current operation; mode and band hold enum names and are
 * read back with Rows.toWorked.
 */
public final class WorkedRow {
    public final String call;
    public final String mode;
    public final String band;
    public final long lastHeardAt;

    public WorkedRow(String call, String mode, String band, long lastHeardAt) {
        this.call = call == null ? "" : call;
        this.mode = mode == null ? "" : mode;
        this.band = band == null ? "" : band;
        this.lastHeardAt = lastHeardAt;
    }
}
