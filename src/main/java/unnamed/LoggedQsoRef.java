package unnamed;

/**
 * Ties a logged QSO to the transmission it came from: the transmission's id, the QSO, and the
 * entry's last spot time when the link was made, so that later activity on the entry shows.
 */
public final class LoggedQsoRef {
    public final Object sessionId;
    public final Object qso;
    public final long spotTime;

    public LoggedQsoRef(Object sessionId, Object qso, long spotTime) {
        this.sessionId = sessionId;
        this.qso = qso;
        this.spotTime = spotTime;
    }
}
