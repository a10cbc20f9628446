package unnamed;

/**
 * A receipt from an upload service (QRZ Logbook, Club Log, LoTW) for one QSO: the service, when,
 * the state it reported, why, and how many attempts it took. id 0 lets the database assign one.
 */
public final class QsoServiceEvent {
    public final long id;
    public final String qsoRecordId;
    public final String service;
    public final long atMillis;
    public final long timestamp;
    public final String state;
    public final String reason;
    public final int attemptCount;

    public QsoServiceEvent(long id, String qsoRecordId, String service, long atMillis, String state,
            String reason, int attemptCount) {
        this.id = id;
        this.qsoRecordId = qsoRecordId == null ? "" : qsoRecordId;
        this.service = service == null ? "" : service;
        this.atMillis = atMillis;
        this.timestamp = atMillis;
        this.state = state == null ? "" : state;
        this.reason = reason == null ? "" : reason;
        this.attemptCount = attemptCount;
    }
}
