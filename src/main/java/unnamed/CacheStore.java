package unnamed;

/**
 * Data access for the local cache database's callsign table: the queries run as database tasks
 * against db, so the DAO itself only carries the database it was made for.
 */
public final class CacheStore {
    public final Scheduler db;

    public CacheStore(Scheduler db) {
        this.db = db;
    }
}
