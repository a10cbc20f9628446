package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

/**
 * The WorkProgress table of the work database: the progress data a running worker reports. A
 * finished or cancelled work's row is deleted, and pruning clears the whole table.
 */
public final class ProgressStore {
    public final WorkDatabase_Impl database;

    public ProgressStore(WorkDatabase_Impl database) {
        this.database = database;
    }

    /** Deletes the progress of one work id. */
    public final void delete(String workSpecId) {
        workSpecId.getClass();
        DatabaseExecutor.execute(database, false, true, new DaoQueryTask(23, workSpecId));
    }

    /** Deletes every progress row. */
    public final void deleteAll() {
        DatabaseExecutor.execute(database, false, true, new DatabaseQuery3(18));
    }
}
