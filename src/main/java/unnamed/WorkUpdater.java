/*
 * Keeps a task executor, a processor and the record store obtained from the work database's B
 * call; the static block requests a logger tag when the class loads.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

public final class WorkUpdater {
    public final TaskExecutor taskExecutor;
    public final RadioOperatingController processor;
    public final CallsignRecordStore workSpecDao;

    static {
        TaggedLogger.tagFor("WMFgUpdater");
    }

    public WorkUpdater(WorkDatabase database, TaskExecutor taskExecutor, RadioOperatingController processor) {
        this.taskExecutor = taskExecutor;
        this.processor = processor;
        workSpecDao = database.B();
    }
}
