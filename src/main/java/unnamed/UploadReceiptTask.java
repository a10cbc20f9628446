package unnamed;

import java.util.List;

/**
 * Records ClubLog's answer to one upload on the operator database (ClubLogUploader.uploadPending,
 * run through WorkTask kind 7). An accepted single QSO ("QSO OK") is verified at once; every other
 * reply leaves the sent receipts SUBMITTED, and the readback that the uploader queues then
 * confirms or blocks them.
 */
public final class UploadReceiptTask implements Runnable {
    public final ClubLogUploader owner;
    public final List sent;
    public final boolean accepted;
    public final String reply;
    public final long updatedAtMs;

    public UploadReceiptTask(ClubLogUploader owner, List sent, boolean accepted, String reply, long updatedAtMs) {
        this.owner = owner;
        this.sent = sent;
        this.accepted = accepted;
        this.reply = reply;
        this.updatedAtMs = updatedAtMs;
    }

    @Override
    public final void run() {
        // The reply was redacted by the uploader, so it can be kept as the reason.
        final String reason = accepted
                ? "ClubLog accepted the QSO: " + reply
                : reply.isEmpty() ? "Exact QSO not yet present in ClubLog's log." : "ClubLog reply: " + reply;
        for (ContactRecord record : (List<ContactRecord>) sent) {
            owner.qsoDao.insertRecord(record.withStatus(updatedAtMs, accepted ? "VERIFIED" : "SUBMITTED", reason));
        }
    }
}
