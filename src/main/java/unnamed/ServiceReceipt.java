package unnamed;

/**
 * One event of a QSO's submission to a logbook service (ClubLog, QRZ, LoTW): when it happened,
 * the state it reached, why, and which attempt it was.
 */
public final class ServiceReceipt {
    public final long transitionId;
    public final String qsoRecordId;
    public final String service;
    public final long timestamp;
    public final String state;
    public final String reasonCategory;
    public final int attempt;

    public ServiceReceipt(long transitionId, String qsoRecordId, String service, long timestamp,
                          String state, String reasonCategory, int attempt) {
        this.transitionId = transitionId;
        this.qsoRecordId = qsoRecordId;
        this.service = service;
        this.timestamp = timestamp;
        this.state = state;
        this.reasonCategory = reasonCategory;
        this.attempt = attempt;
    }
}
