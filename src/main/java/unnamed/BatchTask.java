/*
 * Runs one batch of DAO writes on whatever thread executes it. Each constructor fills the shared
 * context, payload and extra slots with different types, and run casts them back according to
 * kind, so a task only works with the kind its constructor set. Counts go into the caller's
 * one-element int array, which the caller reads after the task has run.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * kind 0, from the repository constructor, inserts ClubLog sync records. kind 1, from the
 * LocalBookHolder constructor, queues operator entries for one logbook and counts them in
 * totals[0]. kind 24, from LogbookManager, restores the rows of the newest JSONL backup into the
 * QSO repository and counts the inserted ones in totals[0].
 */
public final class BatchTask implements Runnable {
    /**
     * Chooses the branch in run: 0, 24, and every other value as the operator-entry pass.
     */
    public final int kind;
    public final Object context;
    public final Object payload;
    /**
     * Kind 0 stamps VERIFIED instead of SUBMITTED, and the operator-entry pass hands it to
     * shouldUpload; kind 24 leaves it false.
     */
    public final boolean verified;
    /**
     * Holds the fallback note String for kind 0, or the int array whose first slot counts writes
     * for the other kinds.
     */
    public final Serializable extra;
    public final long timestamp;

    public BatchTask(QsoLogRepository repository, ArrayList arrayList, boolean verified, String note, long timestamp) {
        this.kind = 0;
        this.context = repository;
        this.payload = arrayList;
        this.verified = verified;
        this.extra = note;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Serializable extra = this.extra;
        boolean verified = this.verified;
        Object payload = this.payload;
        Object context = this.context;
        switch (i) {
            case 0: {
                QsoLogRepository repository = (QsoLogRepository) context;
                ArrayList arrayList = (ArrayList) payload;
                String str = (String) extra;
                for (Object item : arrayList) {
                    ClublogSyncRecord qso = (ClublogSyncRecord) item;
                    OperatorDao dao = repository.qsoDao;
                    String status = verified ? "VERIFIED" : "SUBMITTED";
                    // A single record keeps the caller's note. In a batch of two or more, every
                    // record gets the fixed ClubLog batch note instead; three records all carry
                    // that text.
                    String note = arrayList.size() > 1 ? "Batch queued by ClubLog." : str;
                    dao.insertRecord(qso.withSourceEndNote(this.timestamp, status, note));
                }
                return;
            }
            case 24: {
                QsoLogRepository repository = (QsoLogRepository) context;
                int[] totals = (int[]) extra;
                for (Object row : (List) payload) {
                    // Rows go in as imported, so one whose import identity is already stored is
                    // skipped rather than restored twice.
                    if (repository.saveQso((QsoRecord2) row, true)) {
                        totals[0]++;
                    }
                }
                return;
            }
            default: {
                LocalBookHolder localLogbookManager = (LocalBookHolder) context;
                LocalBook logbook = (LocalBook) payload;
                int[] totals = (int[]) extra;
                OperatorDao qsoDao = localLogbookManager.store;
                for (StoredQso record : (List<StoredQso>) qsoDao.findAllRecords()) {
                    QrzSyncRecord existing = qsoDao.findOperatorEntry(record.callsign, logbook.id);
                    // A record is queued only if an operator entry already exists for its callsign
                    // in this logbook, that entry's status parses to 1, the record is not deleted,
                    // and shouldUpload accepts it.
                    if (existing != null && EnumCodes.parseLogbookState(existing.status) == 1 && !record.deletedFlag
                            && localLogbookManager.shouldUpload(record, verified)) {
                        boolean matches = LocalBookHolder.callsignMatches(record, logbook);
                        long timestamp = this.timestamp;
                        // A callsign that fits the logbook gets a fresh record with state 2 and
                        // empty strings; otherwise a mismatch record is written.
                        qsoDao.insertOperatorEntry(matches
                                ? localLogbookManager.createRecord(record, logbook, 2, "", "", timestamp)
                                : localLogbookManager.mismatchRecord(record, logbook, timestamp));
                        totals[0]++;
                    }
                }
                return;
            }
        }
    }

    /**
     * The caller picks the kind. Verified is false and timestamp is 0 because the restore branch
     * uses neither.
     */
    public BatchTask(QsoLogRepository repository, List rows, int[] totals, int kind) {
        this.kind = kind;
        this.context = repository;
        this.payload = rows;
        this.verified = false;
        this.timestamp = 0L;
        this.extra = totals;
    }

    public BatchTask(LocalBookHolder localLogbookManager, LocalBook logbook, boolean verified, long timestamp, int[] totals) {
        this.kind = 1;
        this.context = localLogbookManager;
        this.payload = logbook;
        this.verified = verified;
        this.timestamp = timestamp;
        this.extra = totals;
    }
}
