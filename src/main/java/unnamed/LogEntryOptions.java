package unnamed;

/**
 * Immutable options of a log entry: the worked callsign (a null callsign is stored as an empty
 * string), who called whom, whether logging was accepted, whether a courtesy 73 follows
 * (persistent) and the QSO sequence the entry belongs to (-1 when none).
 */
public final class LogEntryOptions {
    public final String callsign; public final CallDirection direction; public final boolean accepted; public final boolean persistent; public final long sequence;
    /**
     * direction and sequence are stored unchecked; only callsign is normalized.
     */
    public LogEntryOptions(String callsign, CallDirection direction, boolean accepted, boolean persistent, long sequence) { this.callsign=callsign==null?"":callsign; this.direction=direction; this.accepted=accepted; this.persistent=persistent; this.sequence=sequence; }
}
