/*
 * Finds QSO records by key with a blocking query run through the scheduler store; a null key fails
 * at str.getClass() before any query.
 */
package unnamed;

import java.util.List;

public final class QsoLookup {
    public final Scheduler store;
    public final DatabaseInsertAdapter cache;

    public QsoLookup(Scheduler scheduler) {
        this.store = scheduler;
        this.cache = new DatabaseInsertAdapter(6);
    }

    public final List findByKey(String str) {
        str.getClass();
        SyncQueryTask task = new SyncQueryTask(2, str);
        return (List) DatabaseExecutor.performBlocking(this.store, true, false, task);
    }
}
