/*
 * Runs one of three history reconciliation steps chosen by kind, which each constructor fixes.
 * Kind 0 stores a LoTW history review, subject to a per key and callsign limit. Kind 1 records
 * that a QSO is present in LoTW history, then runs a progress query keyed by the session with a
 * hash of the config values. Kind 2 marks a QSO verified from QRZ history unless its saved remote
 * id conflicts. The entry, extra and detail fields hold different types per kind, so each
 * constructor's parameter names differ from the fields they fill.
 */
package unnamed;

public final class DispatchingRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object entry;
    public final String callsign;
    public final long time;
    public final String note;
    public final Object extra;
    public final Object detail;

    /**
     * Kind 1: entry is the QSO record, extra the session and detail the config map.
     */
    public DispatchingRunnable(LotwUploadManager owner, QsoRecord2 entry, String callsign, long time, String note, SessionEntry extra, ConfigMap detail) {
        this.kind = 1;
        this.owner = owner;
        this.entry = entry;
        this.callsign = callsign;
        this.time = time;
        this.note = note;
        this.extra = extra;
        this.detail = detail;
    }

    /**
     * Kind 2: extra is the QSO record and entry the settings map, the reverse of kind 1.
     */
    public DispatchingRunnable(LocalBookHolder owner, QsoRecord2 extra, String callsign, SettingsMap entry, long time, String note, LocalBook detail) {
        this.kind = 2;
        this.owner = owner;
        this.extra = extra;
        this.callsign = callsign;
        this.entry = entry;
        this.time = time;
        this.note = note;
        this.detail = detail;
    }

    /**
     * Kind 0: entry and detail are the strings stored in the review digest.
     */
    public DispatchingRunnable(LotwUploadManager owner, SessionEntry extra, String callsign, String note, String entry, String detail, long time) {
        this.kind = 0;
        this.owner = owner;
        this.extra = extra;
        this.callsign = callsign;
        this.note = note;
        this.entry = entry;
        this.detail = detail;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LotwUploadManager reviewManager = (LotwUploadManager) this.owner;
                SessionEntry reviewSession = (SessionEntry) this.extra;
                String reviewCallsign = this.callsign;
                String reviewEntry = (String) this.entry;
                String reviewDetail = (String) this.detail;
                String reviewNote = this.note;
                long reviewTime = this.time;
                OperatorDao reviewDao = reviewManager.qsoDao;
                String reviewKey = (String) reviewSession.key;
                // A new review is only stored while fewer than 256 exist, unless it is already saved.
                if (((QsoDigest) DatabaseExecutor.run(reviewDao.database, true, false, new LotwHistoryQuery(2, reviewKey, reviewCallsign, reviewNote))) != null || ((Integer) DatabaseExecutor.run(reviewDao.database, true, false, new SyncStatementTask(10, reviewKey, reviewCallsign))).intValue() < 256) {
                    // For example, with 256 reviews already counted for this key and callsign, a
                    // review already saved with this note is still written, while a new one is
                    // refused.
                    DatabaseExecutor.run(reviewDao.database, false, true, new SwitchDispatcher(15, reviewDao, new QsoDigest(reviewKey, reviewCallsign, reviewNote, reviewEntry, reviewDetail, reviewTime)));
                    return;
                } else {
                    Log3.warn("LoTW history review limit reached; inspect saved reviews before continuing.");
                    return;
                }
            case 1:
                LotwUploadManager historyManager = (LotwUploadManager) this.owner;
                QsoRecord2 historyRecord = (QsoRecord2) this.entry;
                SessionEntry historySession = (SessionEntry) this.extra;
                String historyCallsign = this.callsign;
                String historyNote = this.note;
                ConfigMap configMap = (ConfigMap) this.detail;
                long historyTime = this.time;
                OperatorDao historyDao = historyManager.qsoDao;
                // An existing activity record supplies the identity and attempt count. Without
                // one, the identity is encoded from the QSO and attempts start at 0.
                SweepStatus activityRecord = historyDao.findActivityRecord(historyRecord.recordId, historyRecord.stationCallsign);
                String identity = activityRecord == null ? LotwUploadManager.encodeContactIdentity(historyRecord) : activityRecord.label;
                String recordId = historyRecord.recordId;
                String stationCallsign = historyRecord.stationCallsign;
                long startMillis = historyRecord.startMillis;
                int attempts = activityRecord == null ? 0 : activityRecord.attempts;
                // The row pairs the QSO's own start time with historyTime, the time it was seen in
                // history.
                historyDao.insertActivity(new SweepStatus(recordId, stationCallsign, historyCallsign, "Present in LoTW history.", startMillis, historyTime, attempts, identity, historyNote));
                ((Integer) DatabaseExecutor.run(historyDao.database, false, true, new LotwHistoryQuery(1, (String) historySession.key, LotwHistoryProgress.keyFor((String) historySession.client, (String) historySession.key), QsoDigest.hashFields(configMap.values)))).intValue();
                return;
            default:
                LocalBookHolder qrzLogbookSync = (LocalBookHolder) this.owner;
                QsoRecord2 qrzRecord = (QsoRecord2) this.extra;
                String qrzCallsign = this.callsign;
                SettingsMap settingsMap = (SettingsMap) this.entry;
                long qrzTime = this.time;
                LocalBook book = (LocalBook) this.detail;
                String qrzNote = this.note;
                OperatorDao operatorDao = qrzLogbookSync.store;
                QrzSyncRecord operatorEntry = operatorDao.findOperatorEntry(qrzRecord.recordId, qrzCallsign);
                // The entry is written only when none exists, it has no remote id yet, or its
                // remote id equals this log id. For example, a saved remote id "A" against log id
                // "B" keeps the saved entry and logs the conflict.
                if (operatorEntry == null || operatorEntry.remoteId.isEmpty() || operatorEntry.remoteId.equals(settingsMap.getLogId())) {
                    // The verified flag, attempts, comment and tag carry over from the existing
                    // entry. Without an entry they are false, 0 and empty.
                    operatorDao.insertOperatorEntry(new QrzSyncRecord(qrzRecord.recordId, qrzCallsign, "VERIFIED", settingsMap.getLogId(), "REMOTE_HISTORY", "Present in QRZ history.", qrzRecord.startMillis, operatorEntry != null && operatorEntry.verified, operatorEntry == null ? 0 : operatorEntry.attempts, qrzTime, operatorEntry == null ? "" : operatorEntry.comment, operatorEntry == null ? "" : operatorEntry.tag, qrzNote));
                    // Stores a copy of the book with qrzTime as its last verification; all other
                    // fields are unchanged.
                    operatorDao.deleteSession(new LocalBook(book.id, book.ownerCallsign, book.name, book.startDate, book.endDate, book.enabled, book.baselineComplete, book.validatedAtMillis, qrzTime, book.historyNextLogId));
                    return;
                } else {
                    Log2.warn("QRZ history conflicts with the saved remote log ID.");
                    return;
                }
        }
    }
}
