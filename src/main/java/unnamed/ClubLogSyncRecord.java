package unnamed;

/**
 * Delivery state of one QSO as the status view reads it: the QSO key, the receipt state and its
 * message, the ADIF kept for a blocked receipt, and whether the QSO was found in imported history
 * (1) or not (0).
 */
public final class ClubLogSyncRecord {
    public final String entryKey;
    public final String status;
    public final String localSession;
    public final String importId;
    public final int imported;

    public ClubLogSyncRecord(String qsoRecordId, String state, String message, String uploadAdif, int historyEvidence) {
        this.entryKey = qsoRecordId;
        this.status = state;
        this.localSession = message == null ? "" : message;
        this.importId = uploadAdif == null ? "" : uploadAdif;
        this.imported = historyEvidence;
    }
}
