package unnamed;

/**
 * One transmission of a recent contact in a contact snapshot (ActivityLog.history): the session
 * id, the contact's call, the band the session ran on and the session itself.
 */
public final class CallHistoryEntry {
    public final String sessionId;
    public final String callsign;
    public final Band band;
    public final QsoSession2 session;

    public CallHistoryEntry(String sessionId, String callsign, Band band, QsoSession2 session) {
        this.sessionId = sessionId;
        this.callsign = callsign;
        this.band = band;
        this.session = session;
    }
}
