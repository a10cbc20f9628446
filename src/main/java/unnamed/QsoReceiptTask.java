package unnamed;

import java.security.GeneralSecurityException;

/**
 * Gives a newly saved QSO its ClubLog receipt, on the database thread. A QSO that already has a
 * receipt for the station keeps it; otherwise a PENDING (or, when it cannot be uploaded, BLOCKED)
 * receipt is stored and a pending one starts the upload drain.
 */
public final class QsoReceiptTask implements Runnable {
    public final ClubLogUploader uploader;
    public final QsoRecord2 qso;
    public final Credentials credentials;
    public final long updatedAtMs;
    public final int kind;

    public QsoReceiptTask(ClubLogUploader uploader, QsoRecord2 qso, Credentials credentials, long updatedAtMs, int kind) {
        this.uploader = uploader;
        this.qso = qso;
        this.credentials = credentials;
        this.updatedAtMs = updatedAtMs;
        this.kind = kind;
    }

    @Override
    public void run() {
        ClubLogUploader uploader = this.uploader;
        String entryKey = credentials.callsign;
        boolean pending = false;
        ClubLogUploader.uploadLock.lock();
        try {
            if (uploader.qsoDao.findRecordByKeys(qso.key, entryKey) == null) {
                ContactRecord record = uploader.buildQsoRecord(qso, entryKey, updatedAtMs);
                uploader.qsoDao.insertRecord(record);
                pending = "PENDING".equals(record.status);
            }
        } catch (RuntimeException | LinkageError e) {
            uploader.appLogger.setStatus("CLUBLOG|event=RECEIPT_FAILED|record="
                    + qso.key + "|error=" + e.getClass().getSimpleName());
            return;
        } finally {
            ClubLogUploader.uploadLock.unlock();
        }
        try {
            uploader.refreshStatus();
        } catch (GeneralSecurityException e) {
            uploader.handleCredentialFailure(e);
            return;
        }
        // The drain is scheduled outside the upload lock, as queueManualQso does.
        if (pending) {
            uploader.scheduleDrain();
        }
    }
}
