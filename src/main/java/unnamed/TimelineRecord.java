package unnamed;

/**
 * One row of operator_qso_timelines: the events captured for a QSO's save transaction, kept until
 * the QSO is safely in the log. status says how far recovery got; recoveryAttempts counts the
 * retries.
 */
public final class TimelineRecord {
    public final int recoveryAttempts;
    public final long capturedAtMillis;
    public final String qsoRecordId;
    public final String transactionId;
    public final String eventsJson;
    public final String status;

    public TimelineRecord(int recoveryAttempts, long capturedAtMillis, String qsoRecordId,
            String transactionId, String eventsJson, String status) {
        this.recoveryAttempts = recoveryAttempts;
        this.capturedAtMillis = capturedAtMillis;
        this.qsoRecordId = qsoRecordId;
        this.transactionId = transactionId;
        this.eventsJson = eventsJson;
        this.status = status;
    }

    @Override
    public String toString() {
        return "TimelineRecord(qsoRecordId=" + qsoRecordId + ", transactionId=" + transactionId
                + ", status=" + status + ", recoveryAttempts=" + recoveryAttempts
                + ", capturedAtMillis=" + capturedAtMillis + ")";
    }
}
