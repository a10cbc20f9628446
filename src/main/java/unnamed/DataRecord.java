package unnamed;

/**
 * A station offered to the hunter: the message heard from it (source, owner to the device
 * controller), its spot text (label) and record summary (note), its kind (2 for a staged queue
 * entry, 1 otherwise) and when it was last heard. Record-style value classes also extend it for
 * the hash mixing below; they carry none of these values.
 */
public class DataRecord {
    public final CqMessage source;
    public final CqMessage owner;
    public final String label;
    public final String note;
    public final int kind;
    public final long timestamp;

    protected DataRecord() {
        this(null, null, null, 0, 0L);
    }

    public DataRecord(CqMessage source, String label, String note, int kind, long timestamp) {
        this.source = source;
        this.owner = source;
        this.label = label;
        this.note = note;
        this.kind = kind;
        this.timestamp = timestamp;
    }

    /** Adds a long's hash to an accumulated hash and multiplies by the next factor. */
    public static int mixLong(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }
}
