package unnamed;

import androidx.work.impl.WorkDatabase_Impl;

import java.util.List;

/**
 * The Dependency table of the work database: which work spec waits on which prerequisite. Rows
 * go in through the insert adapter (kind 6, INSERT OR IGNORE), and the queries run in read-only
 * connections.
 */
public final class DependencyStore {
    public final WorkDatabase_Impl database;
    public final DatabaseInsertAdapter insert;

    public DependencyStore(WorkDatabase_Impl database) {
        this.database = database;
        this.insert = new DatabaseInsertAdapter(6);
    }

    /** The ids of the work specs that wait on the given prerequisite. */
    public final List getDependents(String prerequisiteId) {
        prerequisiteId.getClass();
        return (List) DatabaseExecutor.execute(database, true, false, new SyncQueryTask(2, prerequisiteId));
    }

    /** Whether every prerequisite of the given work spec has succeeded (state 2). */
    public final boolean hasCompletedAllPrerequisites(String workSpecId) {
        workSpecId.getClass();
        return ((Boolean) DatabaseExecutor.execute(database, true, false, new SyncQueryTask(3, workSpecId))).booleanValue();
    }
}
