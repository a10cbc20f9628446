/*
 * Imports one fetched ClubLog history batch when run. Each contact is merged with the cached
 * remote copy and imported together with its raw ADIF record. An import mark is then written in a
 * blocking database call, the uploader's status is refreshed and the next merge is scheduled. Any
 * Exception or LinkageError goes to the uploader's failure report.
 */
package unnamed;

import java.util.List;

public final class ClubLogUploadTask implements Runnable {
    public final HistoryImporter uploader;
    public final int qsoCount;
    public final ReadinessReport history;
    public final FetchedBatch batch;
    public final ExchangeBuilder identity;
    public final String sessionId;
    public final int offset;
    public final TxWindow cursor;

    public ClubLogUploadTask(HistoryImporter uploader, ReadinessReport history, FetchedBatch batch, ExchangeBuilder identity, String sessionId, int qsoCount, int offset, TxWindow cursor) {
        this.uploader = uploader;
        this.history = history;
        this.batch = batch;
        this.identity = identity;
        this.sessionId = sessionId;
        this.qsoCount = qsoCount;
        this.offset = offset;
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        HistoryImporter uploader = this.uploader;
        ReadinessReport history = this.history;
        FetchedBatch batch = this.batch;
        ExchangeBuilder identity = this.identity;
        String sessionId = this.sessionId;
        int qsoCount = this.qsoCount;
        int offset = this.offset;
        TxWindow cursor = this.cursor;
        try {
            // history.warnings, batch.rawRecords and batch.records are read by the same index. A
            // length mismatch aborts before any receipt is queued.
            if (history.warnings.size() != batch.rawRecords.size()) {
                throw new IllegalStateException("ClubLog history batch lost contact identity.");
            }
            // Index i pairs warnings[i] with records[i] and rawRecords[i]; every import gets the
            // same identity settings and the current clock time.
            for (int i = 0; i < batch.rawRecords.size(); i++) {
                QsoRecord2 batchItem = ((RuntimeServiceHub) uploader.cache).mergeWithRemote((QsoRecord2) history.warnings.get(i));
                ((ClubLogUploader) uploader.source).importHistoryQso(batchItem, batch.records.get(i), AdifLotwUtils.toAdifRecord(batch.rawRecords.get(i).values), (String) identity.settings, Clock.system.getAsLong());
            }
            OperatorDao qsoDao = ((ClubLogUploader) uploader.source).qsoDao;
            HistoryImportMark mark = new HistoryImportMark(qsoCount, (String) identity.settings, (String) identity.session, sessionId);
            // The mark is written only after the whole loop has finished, so a failure part way
            // through leaves the earlier imports in place without a mark.
            AdifLotwUtils.performBlocking(qsoDao.database, false, true, new DaoCall(11, qsoDao, mark));
            ((ClubLogUploader) uploader.source).refreshStatus();
            // The next merge starts at offset plus the cursor's start slot; an offset of 200 and a
            // start slot of 3 give 203.
            uploader.scheduleMerge(identity, sessionId, qsoCount, offset + cursor.startSlot, 100);
        } catch (Exception | LinkageError e) {
            uploader.reportFailure(e);
        }
    }
}
