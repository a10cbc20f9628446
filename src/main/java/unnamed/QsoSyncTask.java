/*
 * Binds a logbook session to the local QSOs. It saves a LocalBook built from the session, then
 * walks every stored QSO and writes a sync record for this book where one is needed. A QSO with no
 * record gets state 2 (or a mismatch record when the callsign does not match) if overwrite is set
 * and shouldUpload accepts it; otherwise it gets state 1 with a local-only reason. An existing
 * record is rewritten only under the promotion rule below.
 */
package unnamed;

import java.util.List;

public final class QsoSyncTask implements Runnable {
    public final LocalBookHolder syncer;
    public final DecoderCore session;
    public final long timestamp;
    public final boolean overwrite;
    public final boolean localOnly;

    public QsoSyncTask(
            LocalBookHolder syncer,
            DecoderCore session,
            long timestamp,
            boolean overwrite,
            boolean localOnly) {
        this.syncer = syncer;
        this.session = session;
        this.timestamp = timestamp;
        this.overwrite = overwrite;
        this.localOnly = localOnly;
    }

    @Override
    public final void run() {
        LocalBookHolder syncer = this.syncer;
        OperatorDao qsoDao = syncer.store;
        ((Integer) DatabaseExecutor.execute(qsoDao.database, false, true, new DatabaseQuery3(7))).intValue();
        DecoderCore core = this.session;
        String bookId = (String) core.bookId;
        // The stored book, if any, supplies the creation time and the sync cursor.
        LocalBook storedBook = qsoDao.findSessionById(bookId);
        String apiKey = (String) core.owner;
        long timestamp = this.timestamp;
        // createdAt is kept from the stored book, or 0 for a new one. The cursor carries over only
        // when the API key is unchanged: cursor 1200 with the same key stays 1200, while a new key
        // restarts it at 0.
        LocalBook session = new LocalBook(
                bookId,
                apiKey,
                (String) core.name,
                (String) core.startDate,
                (String) core.endDate,
                true,
                true,
                timestamp,
                storedBook == null ? 0L : storedBook.createdAt,
                (storedBook != null && storedBook.apiKey.equals(apiKey))
                        ? storedBook.syncCursor
                        : 0L);
        // The book is saved before any sync record is written for it.
        qsoDao.saveBook(session);
        for (StoredQso qso : (List<StoredQso>) qsoDao.allQsos()) {
            QrzSyncRecord existing = qsoDao.findSyncRecord(qso.id, bookId);
            boolean overwrite = this.overwrite;
            boolean localOnly = this.localOnly;
            if (existing == null) {
                if (overwrite && syncer.shouldUpload(qso, localOnly)) {
                    if (!LocalBookHolder.callsignMatches(qso, session)) {
                        qsoDao.saveSyncRecord(syncer.mismatchRecord(qso, session, timestamp));
                    } else {
                        qsoDao.saveSyncRecord(syncer.createRecord(
                                qso,
                                session,
                                2,
                                "",
                                "",
                                timestamp));
                    }
                } else {
                    // deletedFlag only chooses the local-only reason: IMPORTED_LOCAL_ONLY when
                    // set, HISTORICAL_LOCAL_ONLY when not.
                    boolean intentional = qso.deletedFlag;
                    qsoDao.saveSyncRecord(syncer.createRecord(
                            qso,
                            session,
                            1,
                            intentional ? "IMPORTED_LOCAL_ONLY" : "HISTORICAL_LOCAL_ONLY",
                            intentional ? "Imported QSO retained locally." : "Historical QSO retained locally.",
                            timestamp));
                }
            } else if (overwrite && EnumCodes.parseLogbookState(existing.state) == 1 && syncer.shouldUpload(qso, localOnly)) {
                qsoDao.saveSyncRecord(LocalBookHolder.callsignMatches(qso, session) ? syncer.createRecord(
                        qso,
                        session,
                        2,
                        "",
                        "",
                        timestamp) : syncer.mismatchRecord(qso, session, timestamp));
            }
        }
    }

}
