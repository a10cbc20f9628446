/*
 * Holds an immutable snapshot of one sync row. The constructor turns null text into "" and then
 * copies each column into one or more alias fields, so every alias always equals its source. The
 * twelve-argument constructor delegates to the full one with an empty remote ADIF.
 */
package unnamed;

/**
 * One QRZ Logbook upload row per local QSO and book: its state, the remote log id once accepted,
 * the last reason, and the ADIF and identity JSON that were prepared for upload. Callers read the
 * same columns under several names.
 */
public final class QrzSyncRecord {
    public final String qsoRecordId;
    public final String bookId;
    public final String state;
    public final String remoteLogId;
    public final String reasonCode;
    public final String reasonText;
    public final long qsoStartMillis;
    public final boolean insertAttempted;
    public final int attemptCount;
    public final long updatedAtMillis;
    public final String uploadAdif;
    public final String identityJson;
    public final String remoteAdif;

    /**
     * Aliases set only from the columns above: qsoId, qsoKey and callsign all hold qsoRecordId,
     * and uploaded and verified, like uploadAttempted, all hold insertAttempted.
     */
    public final String qsoId;
    public final String qsoKey;
    public final String callsign;
    public final String logbookId;
    public final String key;
    public final String status;
    public final String remoteId;
    public final String reference;
    public final String logId;
    public final String receiptId;
    public final long qsoTime;
    public final long timestamp;
    public final boolean uploadAttempted;
    public final boolean uploaded;
    public final boolean verified;
    public final int retryCount;
    public final int attempts;
    public final String adif;
    public final String comment;
    public final String qsoJson;
    public final String tag;
    public final String remoteDetail;

    public QrzSyncRecord(String qsoRecordId, String bookId, String state, String remoteLogId,
            String reasonCode, String reasonText, long qsoStartMillis, boolean insertAttempted,
            int attemptCount, long updatedAtMillis, String uploadAdif, String identityJson,
            String remoteAdif) {
        // Null text columns are stored as "" so readers can call isEmpty() without a check.
        this.qsoRecordId = orEmpty(qsoRecordId);
        this.bookId = orEmpty(bookId);
        this.state = orEmpty(state);
        this.remoteLogId = orEmpty(remoteLogId);
        this.reasonCode = orEmpty(reasonCode);
        this.reasonText = orEmpty(reasonText);
        this.qsoStartMillis = qsoStartMillis;
        this.insertAttempted = insertAttempted;
        this.attemptCount = attemptCount;
        this.updatedAtMillis = updatedAtMillis;
        this.uploadAdif = orEmpty(uploadAdif);
        this.identityJson = orEmpty(identityJson);
        this.remoteAdif = orEmpty(remoteAdif);

        // The aliases copy the normalized fields rather than the raw parameters, so they are never
        // null either.
        this.qsoId = this.qsoRecordId;
        this.qsoKey = this.qsoRecordId;
        this.callsign = this.qsoRecordId;
        this.logbookId = this.bookId;
        this.key = this.bookId;
        this.status = this.state;
        this.remoteId = this.remoteLogId;
        this.reference = this.remoteLogId;
        this.logId = this.remoteLogId;
        this.receiptId = this.remoteLogId;
        // qsoTime and timestamp are the QSO start, not updatedAtMillis.
        this.qsoTime = qsoStartMillis;
        this.timestamp = qsoStartMillis;
        this.uploadAttempted = insertAttempted;
        this.uploaded = insertAttempted;
        this.verified = insertAttempted;
        this.retryCount = attemptCount;
        this.attempts = attemptCount;
        this.adif = this.uploadAdif;
        this.comment = this.uploadAdif;
        this.qsoJson = this.identityJson;
        this.tag = this.identityJson;
        this.remoteDetail = this.remoteAdif;
    }

    /** A row that has not seen a remote copy: no remote ADIF. */
    public QrzSyncRecord(String qsoRecordId, String bookId, String state, String remoteLogId,
            String reasonCode, String reasonText, long qsoStartMillis, boolean insertAttempted,
            int attemptCount, long updatedAtMillis, String uploadAdif, String identityJson) {
        // Delegates with "", so remoteAdif and remoteDetail read as empty instead of null.
        this(qsoRecordId, bookId, state, remoteLogId, reasonCode, reasonText, qsoStartMillis,
                insertAttempted, attemptCount, updatedAtMillis, uploadAdif, identityJson, "");
    }

    private static String orEmpty(String value) {
        // Only null is replaced; whitespace is kept as given, so "  " is not empty.
        return value == null ? "" : value;
    }
}
