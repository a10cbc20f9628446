package unnamed;

/**
 * A row of the clublog_sync table under its column names. It is the same receipt as ContactRecord,
 * whose names the uploader uses.
 */
public final class ClublogSyncRecord extends ContactRecord {
    public final String qsoRecordId;
    public final String stationCallsign;
    public final String state;
    public final String message;
    public final long qsoStartMillis;
    public final long updatedAtMillis;
    public final String uploadAdif;
    public final String remoteAdif;

    public ClublogSyncRecord(String qsoRecordId, String stationCallsign, String state, String message,
            long qsoStartMillis, long updatedAtMillis, String uploadAdif, String remoteAdif) {
        super(qsoRecordId, stationCallsign, state, message, qsoStartMillis, updatedAtMillis, uploadAdif, remoteAdif);
        this.qsoRecordId = qsoRecordId;
        this.stationCallsign = stationCallsign;
        this.state = state;
        this.message = this.raw;
        this.qsoStartMillis = qsoStartMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.uploadAdif = uploadAdif;
        this.remoteAdif = remoteAdif;
    }
}
