package unnamed;

/**
 * One LoTW upload row of a QSO: the record and station it belongs to, the upload state and its
 * message, when the QSO started and the row last changed, how many attempts were made, the
 * contact identity it was signed for and the ADIF that came back.
 */
public final class SweepStatus {
    public final String sessionId;
    public final String ownerId;
    public final String status;
    public final String summary;
    public final long qsoStartMillis;
    public final long updatedAt;
    public final int attempts;
    public final String label;
    public final String remoteAdif;

    public SweepStatus(String qsoRecordId, String stationCallsign, String state, String message,
                       long qsoStartMillis, long updatedAtMillis, int attemptCount, String contactJson,
                       String remoteAdif) {
        this.sessionId = qsoRecordId;
        this.ownerId = stationCallsign;
        this.status = state;
        this.summary = message;
        this.qsoStartMillis = qsoStartMillis;
        this.updatedAt = updatedAtMillis;
        this.attempts = attemptCount;
        this.label = contactJson;
        this.remoteAdif = remoteAdif;
    }

    /**
     * A new upload row waiting for its first attempt: state PENDING with no message, no attempts
     * and no ADIF back yet, stamped at createdAtMillis.
     */
    public SweepStatus(long qsoStartMillis, long createdAtMillis, String qsoRecordId, String stationCallsign,
                       String contactJson) {
        this(qsoRecordId, stationCallsign, "PENDING", "", qsoStartMillis, createdAtMillis, 0, contactJson, "");
    }

    /** The same row with a new attempt count, time, state and message. */
    public SweepStatus copyWith(int attempts, long updatedAtMillis, String state, String message) {
        return new SweepStatus(sessionId, ownerId, state, message, qsoStartMillis, updatedAtMillis,
                attempts, label, remoteAdif);
    }
}
