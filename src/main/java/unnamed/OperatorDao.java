package unnamed;

import app.belleto.app.OperatorDataDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method builds a task and runs it through DatabaseExecutor against db. Lookups pass
 * the flags (true, false), and statements that change rows pass (false, true).
 */
public final class OperatorDao {
    public final OperatorDataDatabase_Impl db;
    // The same database as db: the query tasks outside this class reach it under this name.
    public final OperatorDataDatabase_Impl database;
    public final DatabaseInsertAdapter operatorInsert;
    public final DatabaseInsertAdapter activityInsert;
    public final DatabaseInsertAdapter referenceInsert;
    public final LruCache2 recordCache;
    public final LruCache2 rigCache;
    public final OperatorUtils updateBinder;
    public final OperatorUtils recordBinder;
    // The timeline writer (updateBinder) under the name ReplyMapper reads it by.
    public final OperatorUtils writer;
    public final AppSupport activityQueries;
    public final AppSupport qsoQueries;
    public final AppSupport operatorQueries;
    public final AppSupport clubQueries;
    public final AppSupport stationQueries;
    public final AppSupport qsoEventQueries;
    public final AppSupport spotQueries;
    public final AppSupport callQueries;
    public final AppSupport lookupQueries;
    public final AppSupport importQueries;
    public final AppSupport sessionQueries;
    public final AppSupport slotQueries;
    public final AppSupport eventQueries;
    public final AppSupport syncQueries;
    public final AppSupport recentQueries;
    public final AppSupport latestQueries;
    public final AppSupport playbackQueries;
    public final AppSupport workQueries;
    public final AppSupport txQueries;
    public final AppSupport scheduledQueries;
    public final AppSupport runQueries;
    public final AppSupport rxonlyQueries;
    // The same adapters under the names the write tasks (SwitchDispatcher kinds 7 to 17) use,
    // one per table they fill.
    public final AppSupport pendingQsos;
    public final AppSupport spotRecords;
    public final DatabaseInsertAdapter receipts;
    public final AppSupport rows;
    public final AppSupport clublogProgress;
    public final AppSupport snapshotKeys;
    public final AppSupport spotStates;
    public final AppSupport clublogReviews;
    public final AppSupport migrationStates;
    // The LoTW history reviews (kind 15, LotwHistoryReview rows) and the LoTW history progress
    // (kind 16, LotwHistoryProgress rows), beside the Club Log pair above.
    public final AppSupport digests;
    public final AppSupport entries;
    // The clublog_sync rows (upload receipts), upserted by ClubLogSyncTask.
    public final AppSupport clublogSync;
    // The batch writers of DispatchTask4: activity references (0), station-state rows (1), QSO
    // transactions (2) and QSO activity references (3).
    public final DatabaseInsertAdapter itemInsertAdapter;
    public final OperatorUtils itemUpdateAdapter;
    public final LruCache2 entryInsertAdapter;
    public final DatabaseInsertAdapter recordInsertAdapter;

    /**
     * Within each helper type a selector number is used only once: DatabaseInsertAdapter 10 to 29,
     * LruCache2 0 to 6, and OperatorUtils 2 to 25. Keep new numbers distinct within their type.
     */
    public OperatorDao(OperatorDataDatabase_Impl db) {
        this.db = db;
        this.database = db;
        this.operatorInsert = new DatabaseInsertAdapter(15);
        this.activityInsert = new DatabaseInsertAdapter(21);
        this.referenceInsert = new DatabaseInsertAdapter(27);
        this.recordCache = new LruCache2(3);
        this.rigCache = new LruCache2(6);
        this.updateBinder = new OperatorUtils(24);
        this.recordBinder = new OperatorUtils(25);
        this.writer = this.updateBinder;
        this.activityQueries = new AppSupport(new DatabaseInsertAdapter(10), new OperatorUtils(2));
        this.qsoQueries = new AppSupport(new DatabaseInsertAdapter(11), new OperatorUtils(3));
        this.operatorQueries = new AppSupport(new DatabaseInsertAdapter(12), new OperatorUtils(4));
        this.clubQueries = new AppSupport(new DatabaseInsertAdapter(13), new OperatorUtils(5));
        this.stationQueries = new AppSupport(new DatabaseInsertAdapter(14), new OperatorUtils(6));
        this.qsoEventQueries = new AppSupport(new DatabaseInsertAdapter(16), new OperatorUtils(7));
        this.spotQueries = new AppSupport(new DatabaseInsertAdapter(17), new OperatorUtils(8));
        this.callQueries = new AppSupport(new DatabaseInsertAdapter(18), new OperatorUtils(9));
        this.lookupQueries = new AppSupport(new DatabaseInsertAdapter(19), new OperatorUtils(10));
        this.importQueries = new AppSupport(new DatabaseInsertAdapter(20), new OperatorUtils(11));
        this.sessionQueries = new AppSupport(new DatabaseInsertAdapter(22), new OperatorUtils(12));
        this.slotQueries = new AppSupport(new DatabaseInsertAdapter(23), new OperatorUtils(13));
        this.eventQueries = new AppSupport(new DatabaseInsertAdapter(24), new OperatorUtils(14));
        this.syncQueries = new AppSupport(new DatabaseInsertAdapter(25), new OperatorUtils(15));
        this.recentQueries = new AppSupport(new DatabaseInsertAdapter(26), new OperatorUtils(16));
        this.latestQueries = new AppSupport(new DatabaseInsertAdapter(28), new OperatorUtils(17));
        this.playbackQueries = new AppSupport(new DatabaseInsertAdapter(29), new OperatorUtils(18));
        this.workQueries = new AppSupport(new LruCache2(0), new OperatorUtils(19));
        this.txQueries = new AppSupport(new LruCache2(1), new OperatorUtils(20));
        this.scheduledQueries = new AppSupport(new LruCache2(2), new OperatorUtils(21));
        this.runQueries = new AppSupport(new LruCache2(4), new OperatorUtils(22));
        this.rxonlyQueries = new AppSupport(new LruCache2(5), new OperatorUtils(23));
        this.pendingQsos = this.scheduledQueries;
        this.spotRecords = this.eventQueries;
        this.receipts = this.operatorInsert;
        this.rows = this.txQueries;
        this.clublogProgress = this.callQueries;
        this.snapshotKeys = this.latestQueries;
        this.spotStates = this.workQueries;
        this.clublogReviews = this.lookupQueries;
        this.migrationStates = this.clubQueries;
        this.digests = this.importQueries;
        this.entries = this.slotQueries;
        this.clublogSync = this.spotQueries;
        this.itemInsertAdapter = new DatabaseInsertAdapter(16);
        this.itemUpdateAdapter = new OperatorUtils(18);
        this.entryInsertAdapter = new LruCache2(5);
        this.recordInsertAdapter = new DatabaseInsertAdapter(26);
    }

    public final TimelineRecord findRecordByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(6, key);
        return (TimelineRecord) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final List findAllRecords() {
        ReadOperatorQueries task = new ReadOperatorQueries(28);
        return (List) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final StoredQso findEntityByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(0, key);
        return (StoredQso) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final StoredQso findEntityByName(String key) {
        DaoQueryTask task = new DaoQueryTask(15, key);
        return (StoredQso) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final void updateKeys(String key, String secondKey) {
        // The Integer result is unboxed and then discarded. A null result would throw
        // NullPointerException.
        SyncStatementTask task = new SyncStatementTask(14, key, secondKey);
        ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }

    public final void insertRecord(ContactRecord contactRecord) {
        ClubLogSyncTask task = new ClubLogSyncTask(this, contactRecord, 0);
        DatabaseExecutor.execute(this.db, false, true, task);
    }

    public final List findRecordsBySession(String key) {
        SyncQueryTask task = new SyncQueryTask(25, key);
        return (List) DatabaseExecutor.execute(this.db, true, false, task);
    }

    /** Stores a QSO row in its own write transaction, as insertQso does, and gives its row id. */
    public final long countByEntity(StoredQso storedQso) {
        return insertQso(storedQso);
    }

    public final void insertActivity(SweepStatus sweepStatus) {
        LotwSyncTask task = new LotwSyncTask(this, sweepStatus, 0);
        DatabaseExecutor.execute(this.db, false, true, task);
    }

    public final void insertOperatorEntry(QrzSyncRecord operatorEntry) {
        QrzSyncAction task = new QrzSyncAction(this, operatorEntry, 1);
        DatabaseExecutor.execute(this.db, false, true, task);
    }

    public final List findQsoEvents(ArrayList arrayList) {
        // One placeholder is appended per list element and the values are bound from the same
        // list, so the placeholder count always matches the bound values. Ordering by
        // timestampMillis and then id keeps the order of equal timestamps stable.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM operator_qso_events WHERE transactionId IN (");
        int i = arrayList.size();
        OperatorUtils.appendPlaceholders(sb, i);
        sb.append(") ORDER BY timestampMillis, id");
        return (List) DatabaseExecutor.execute(this.db, true, false, new RowQuery(0, sb.toString(), arrayList));
    }

    public final List findActivityReferences(ArrayList arrayList) {
        // Same placeholder pattern. The ORDER BY groups rows by qsoRecordId, then side, programId,
        // ordinal and reference.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM operator_qso_activity_references WHERE qsoRecordId IN (");
        int i = arrayList.size();
        OperatorUtils.appendPlaceholders(sb, i);
        sb.append(") ORDER BY qsoRecordId, side, programId, ordinal, reference");
        return (List) DatabaseExecutor.execute(this.db, true, false, new RowQuery(1, sb.toString(), arrayList));
    }

    public final List findActivationReferences(ArrayList arrayList) {
        // Same placeholder pattern. Rows are grouped by activitySessionId, then sorted by ordinal,
        // programId and reference.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM operator_activation_references WHERE activitySessionId IN (");
        int i = arrayList.size();
        OperatorUtils.appendPlaceholders(sb, i);
        sb.append(") ORDER BY activitySessionId, ordinal, programId, reference");
        return (List) DatabaseExecutor.execute(this.db, true, false, new RowQuery(2, sb.toString(), arrayList));
    }

    public final LocalBook findSessionById(String key) {
        SyncQueryTask task = new SyncQueryTask(24, key);
        return (LocalBook) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final LocalBook findActiveSession() {
        return (LocalBook) DatabaseExecutor.execute(this.db, true, false, new DatabaseQuery3(3));
    }

    /** The enabled QRZ logbook book, or null when none is enabled. */
    public final LocalBook openBook() {
        return findActiveSession();
    }

    /**
     * Nothing is written unless the count query for key returns nonzero. A null count throws
     * NullPointerException on unboxing.
     */
    public final void insertQsoActivity(int count, long timestamp, String key, String secondKey, String status, String error) {
        String str5 = status;
        Integer num = (Integer) DatabaseExecutor.execute(this.db, true, false, new SyncQueryTask(10, key));
        if (num.intValue() != 0) {
            // Statuses outside the known set are stored as UNKNOWN
            if (status != null) {
                switch (status) {
                    case "ATTEMPTED":
                    case "ACCEPTED":
                    case "VERIFIED":
                    case "SUBMITTED":
                    case "PENDING":
                    case "BLOCKED":
                    case "UNCERTAIN":
                    case "BASELINED":
                    case "INSERT_ACCEPTED":
                        break;
                    default:
                        str5 = "UNKNOWN";
                        break;
                }
            } else {
                // A null status is also stored as UNKNOWN.
                str5 = "UNKNOWN";
            }
            String errorCategory = ActivationUtils.toErrorCategory(error);
            // The receipt is inserted with id 0 before the key-pair statement runs. The error text
            // is stored only as its category.
            DatabaseExecutor.execute(this.db, false, true, new SwitchDispatcher(9, this, new ServiceReceipt(0L, key, secondKey, timestamp, str5, errorCategory, count)));
            SyncStatementTask task = new SyncStatementTask(15, key, secondKey);
            ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
        }
    }

    public final ConfigSnapshot2 findSessionByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(17, key);
        return (ConfigSnapshot2) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final int countSessionsByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(5, key);
        return ((Integer) DatabaseExecutor.execute(this.db, true, false, task)).intValue();
    }

    public final ContactRecord findRecordByKeys(String key, String secondKey) {
        SyncStatementTask task = new SyncStatementTask(5, key, secondKey);
        return (ContactRecord) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final QrzSyncRecord findOperatorEntry(String key, String secondKey) {
        SyncStatementTask task = new SyncStatementTask(11, key, secondKey);
        return (QrzSyncRecord) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final SweepStatus findActivityRecord(String key, String secondKey) {
        SyncStatementTask task = new SyncStatementTask(17, key, secondKey);
        return (SweepStatus) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final void updateTimestamp(long timestamp, String key) {
        DatabaseTask task = new DatabaseTask(1, timestamp, key);
        ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }

    /**
     * The station's LotW uploads that were sent (state ATTEMPTED) are delivered but not yet
     * confirmed: they are marked UNCERTAIN as of timestamp, to be settled by the LotW report that
     * follows, so none is sent twice meanwhile.
     */
    public final void markDelivered(long timestamp, String stationCallsign) {
        updateTimestamp(timestamp, stationCallsign);
    }

    /**
     * Drops the stored worked state (the operating session's station rows) when none of it can be
     * restored any more; the number of rows removed. QSO transactions are kept: they are the
     * QSO record, not the worked state.
     */
    public final int pruneWorkedState() {
        DatabaseJob task = new DatabaseJob(3, Long.MAX_VALUE);
        return ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }

    public final void deleteRecords(List list) {
        DispatchTask4 task = new DispatchTask4(this, list, 3);
        DatabaseExecutor.execute(this.db, false, true, task);
    }

    public final List findRecordsInRange(long fromMillis, long toMillis) {
        OperatorQsoLoader task = new OperatorQsoLoader(fromMillis, toMillis);
        return (List) DatabaseExecutor.execute(this.db, true, false, task);
    }

    public final List findRecordsByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(8, key);
        return (List) DatabaseExecutor.execute(this.db, true, false, task);
    }

    /** Writes a qrz_logbook_books row (its upsert binds a LocalBook), e.g. a book switched off. */
    public final void deleteSession(LocalBook book) {
        // The books' upsert (SwitchDispatcher 8 is the spot records').
        saveBook(book);
    }

    public final int countByKey(String key) {
        DaoQueryTask task = new DaoQueryTask(9, key);
        // This count runs with the row-changing flags (false, true), unlike the other counts that
        // only read.
        return ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }

    public final int countByRecord(TimelineRecord timelineRecord) {
        ReplyMapper task = new ReplyMapper(this, timelineRecord, 0);
        return ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }

    public final TimelineRecord findRecordByName(String key) {
        SyncQueryTask task = new SyncQueryTask(7, key);
        return (TimelineRecord) DatabaseExecutor.execute(this.db, true, false, task);
    }

    // The logbook and sync code ask for the same queries under these names.
    public final StoredQso findById(String id) {
        return findEntityByKey(id);
    }

    public final StoredQso findByImportIdentity(String importIdentity) {
        return findEntityByName(importIdentity);
    }

    /** The activity session row, in the form the QSO log reads it (the same columns). */
    public final OperatorActivitySession findActivity(String activitySessionId) {
        ConfigSnapshot2 row = findSessionByKey(activitySessionId);
        return row == null ? null : new OperatorActivitySession(row.label, row.type, row.rawSpec, row.entries,
                row.timestamp, row.period, row.enabled, row.persistent, row.flagI, row.flagJ, row.flagK, row.flagL,
                row.flagM);
    }

    /**
     * Stores a QSO row. The insert ignores a row whose id is already stored and then gives -1,
     * so a repeat import leaves the first row alone.
     */
    public final long insertQso(StoredQso stored) {
        return ((Long) DatabaseExecutor.execute(this.db, false, true,
                connection -> referenceInsert.insertAndReturnId((Database) connection, stored))).longValue();
    }

    /** Stores a QSO's activity references, in one transaction. */
    public final void insertQsoReferences(List references) {
        DatabaseExecutor.execute(this.db, false, true, new DaoListTask(this, references, 2));
    }

    /** Stores a QRZ logbook book, replacing the stored row of the same book. */
    public final void saveBook(LocalBook book) {
        DatabaseExecutor.execute(this.db, false, true, connection -> {
            eventQueries.upsert((DatabaseConnection) connection, book);
            return null;
        });
    }

    /** The QSO activity references of the given QSO ids, grouped by QSO. */
    public final List referencesForQsos(ArrayList qsoIds) {
        return findActivityReferences(qsoIds);
    }

    /** The activation references of the given activity sessions, grouped by session, in list order. */
    public final List referencesForActivities(ArrayList activityIds) {
        ArrayList rows = new ArrayList();
        for (Object item : findActivationReferences(activityIds)) {
            ClubLogEntry e = (ClubLogEntry) item;
            rows.add(new OperatorActivationReference(e.activitySessionId, e.modeName, e.callsign, e.comment,
                    e.latitude, e.longitude, e.grid, e.statusName, e.confirmationName, e.typeName, e.count, e.reviewed));
        }
        return rows;
    }

    public final TimelineRecord findTimeline(String transactionId) {
        return findRecordByKey(transactionId);
    }

    public final List allQsos() {
        return findAllRecords();
    }

    public final List qsosBetween(long fromMillis, long toMillis) {
        return findRecordsInRange(fromMillis, toMillis);
    }

    public final List findBetween(long fromMillis, long toMillis) {
        return findRecordsInRange(fromMillis, toMillis);
    }

    public final void saveSyncRecord(QrzSyncRecord record) {
        insertOperatorEntry(record);
    }

    /** The station's Club Log rows in state SUBMITTED, least recently updated first. */
    public final List findSubmittedRecords(String stationCallsign) {
        return findRecordsBySession(stationCallsign);
    }

    public final TimelineRecord timelineFor(String qsoRecordId) {
        return findRecordByName(qsoRecordId);
    }

    /** Writes the timeline back; the result is the number of rows changed. */
    public final int updateTimeline(TimelineRecord timeline) {
        return countByRecord(timeline);
    }

    /** Removes the QSO's pending row; the result is the number of rows removed. */
    public final int clearPending(String qsoRecordId) {
        return countByKey(qsoRecordId);
    }

    /** The stored QSO of a pending record's id: once it is stored, the pending row is stale. */
    public final StoredQso lookup(String qsoRecordId) {
        return findById(qsoRecordId);
    }

    /** Removes the pending row of a QSO that is already stored. */
    public final int delete(String qsoRecordId) {
        return clearPending(qsoRecordId);
    }

    public final LocalBook lookupBook(String bookId) {
        return findSessionById(bookId);
    }

    public final QrzSyncRecord findSyncRecord(String qsoRecordId, String bookId) {
        return findOperatorEntry(qsoRecordId, bookId);
    }

    /** How many Club Log history reviews the station still has. */
    public final int countFor(String stationCallsign) {
        return countSessionsByKey(stationCallsign);
    }
}
