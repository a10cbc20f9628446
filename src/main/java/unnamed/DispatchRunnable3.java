/*
 * Stores an Activation through the repository's qsoDao. It first submits a DaoWriteTask for the
 * snapshot built from the record, then submits a DispatchTask4 for the entries that buildEntries
 * derives, but only when there are any. Mode 0 and every other mode value run the same steps.
 */
package unnamed;

import java.util.List;

public final class DispatchRunnable3
        implements Runnable {
    public final int mode;
    public final QsoLogRepository owner;
    public final Activation data;

    public DispatchRunnable3(QsoLogRepository repository, Activation record, int i) {
        this.mode = i;
        this.owner = repository;
        this.data = record;
    }

    @Override
    public final void run() {
        OperatorDao dao;
        ConfigSnapshot2 entry;
        List list;
        switch (this.mode) {
            case 0: {
                dao = this.owner.qsoDao;
                entry = ConfigSnapshot2.fromSpec(this.data);
                // The snapshot write is submitted before the entry write, on the same database
                // handle.
                DatabaseExecutor.execute(dao.database, false, true, new DaoWriteTask(dao, entry, 1));
                list = ClubLogEntry.buildEntries(this.data);
                // With no entries, the run ends after the single snapshot write.
                if (list.isEmpty()) return;
                DatabaseExecutor.execute(dao.database, false, true, new DispatchTask4(dao, list, 0));
                return;
            }
        }
        dao = this.owner.qsoDao;
        entry = ConfigSnapshot2.fromSpec(this.data);
        DatabaseExecutor.execute(dao.database, false, true, new DaoWriteTask(dao, entry, 1));
        list = ClubLogEntry.buildEntries(this.data);
        if (list.isEmpty()) return;
        DatabaseExecutor.execute(dao.database, false, true, new DispatchTask4(dao, list, 0));
    }
}
