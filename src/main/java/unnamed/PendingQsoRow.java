/*
 * Each text column is turned from null into an empty string in the constructor, so code reading a
 * row never meets a null string. The four long timestamps are stored as passed, with no such
 * check.
 */
package unnamed;

/**
 * Stored row of a QSO that was interrupted before it was logged; the enum columns hold names and
 * are read back with Rows.enumValue.
 */
public final class PendingQsoRow {
    public final String id;
    public final String call;
    public final String mode;
    public final String band;
    public final String direction;
    public final String phase;
    public final String signal;
    public final String contactId;
    public final String note;
    public final long startedAt;
    public final long lastTxAt;
    public final long lastHeardAt;
    public final long updatedAt;

    public PendingQsoRow(String id, String call, String mode, String band, String direction,
            String phase, String signal, String contactId, String note, long startedAt,
            long lastTxAt, long lastHeardAt, long updatedAt) {
        // Every string field follows this same rule, so an absent value and an empty one read back
        // alike as "".
        this.id = id == null ? "" : id;
        this.call = call == null ? "" : call;
        this.mode = mode == null ? "" : mode;
        this.band = band == null ? "" : band;
        this.direction = direction == null ? "" : direction;
        this.phase = phase == null ? "" : phase;
        this.signal = signal == null ? "" : signal;
        this.contactId = contactId == null ? "" : contactId;
        this.note = note == null ? "" : note;
        // The long fields have no missing value, so whatever the caller passes, such as 0, is kept
        // as is.
        this.startedAt = startedAt;
        this.lastTxAt = lastTxAt;
        this.lastHeardAt = lastHeardAt;
        this.updatedAt = updatedAt;
    }
}
