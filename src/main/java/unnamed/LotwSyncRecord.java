package unnamed;

/**
 * The LoTW state of one QSO of the current station, as the logbook shows it: the state, its
 * message, and whether the row carries history evidence from LoTW (1) or not (0).
 */
public final class LotwSyncRecord {
    public final int historyEvidence;
    public final String qsoRecordId;
    public final String state;
    public final String message;

    // The same values under the names the status summary reads them by.
    public final int confirmedFlag;
    public final String recordId;
    public final String status;
    public final String note;

    public LotwSyncRecord(int historyEvidence, String qsoRecordId, String state, String message) {
        this.historyEvidence = historyEvidence;
        this.qsoRecordId = qsoRecordId;
        this.state = state;
        this.message = message == null ? "" : message;
        this.confirmedFlag = historyEvidence;
        this.recordId = qsoRecordId;
        this.status = state == null ? "" : state;
        this.note = this.message;
    }
}
