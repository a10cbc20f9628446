package unnamed;

/**
 * Data access for the local cache database's callsign table: the queries run as database tasks
 * against db, so the DAO itself carries the database it was made for and the insert adapters of
 * its three row types (callsign-hash rows, activity references, migration markers).
 */
public final class CacheStore {
    public final Scheduler db;
    public final DatabaseInsertAdapter adapter = new DatabaseInsertAdapter(7);
    public final DatabaseInsertAdapter support = new DatabaseInsertAdapter(8);
    public final DatabaseInsertAdapter migrationStore = new DatabaseInsertAdapter(9);

    public CacheStore(Scheduler db) {
        this.db = db;
    }

    /**
     * The cache database is busy with a write (a warm-up or a callsign batch): the status tick
     * then refreshes the spot list less often.
     */
    public boolean isThrottled() {
        return db.hasPendingWork();
    }

    /**
     * The status tick's persistence step: while the cache database is open and no write runs, a
     * passive WAL checkpoint is queued on its query thread, so the callsign rows committed since
     * the last tick reach the database file. A busy checkpoint simply waits for the next tick.
     */
    public void persistState() {
        if (!db.isOpen() || db.hasPendingWork()) {
            return;
        }
        db.queryExecutor.execute(() -> {
            try (android.database.Cursor checkpoint =
                    db.openHelper().writableDatabase().query("PRAGMA wal_checkpoint(PASSIVE)")) {
                checkpoint.moveToFirst();
            }
        });
    }
}
