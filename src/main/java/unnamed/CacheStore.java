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
}
