package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

/**
 * The key/value preferences of the work database, where the scheduler keeps its next job id.
 * Reads run as read-only queries; a write replaces the value stored under the same key.
 */
public final class JobIdDao {
    public final WorkDatabase_Impl database;
    public final LruCache2 cache;

    public JobIdDao(WorkDatabase_Impl database) {
        this.database = database;
        this.cache = new LruCache2(9);
    }

    /** The long stored under key, or null when there is none. */
    public final Long getLongValue(String key) {
        return (Long) DatabaseExecutor.execute(database, true, false, new DaoQueryTask(19, key));
    }

    public final void insertPreference(PreferenceEntry preference) {
        DatabaseExecutor.execute(database, false, true, connection -> {
            cache.insert((Database) connection, preference);
            return null;
        });
    }
}
