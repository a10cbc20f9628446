/*
 * Executable whose kind 0 records a sweep status. It reads the prior record, upserts the new row
 * through a kind-1 copy of itself run by DatabaseExecutor.runExclusive, and adds a "LoTW" activity
 * entry only when something changed. Any non-zero kind performs just the upsert on the given
 * connection.
 */
package unnamed;

import kotlin.Unit;

public final class LotwSyncTask implements Executable {
    public final int kind;
    public final OperatorDao store;
    public final SweepStatus sweep;

    public LotwSyncTask(OperatorDao store, SweepStatus sweep, int identifier) {
        this.kind = identifier;
        this.store = store;
        this.sweep = sweep;
    }

    @Override
    public final Object execute(Object database) {
        Database db = (Database) database;
        switch (this.kind) {
            case 0:
                // Read before the upsert, so the comparison sees the previous state, not the row
                // just written.
                SweepStatus existing = this.store.findActivityRecord(this.sweep.sessionId, this.sweep.ownerId);
                DatabaseExecutor.runExclusive(this.store.database, false, true, new LotwSyncTask(this.store, this.sweep, 1));
                // For example, the same status and summary with attempts going from 2 to 3 still
                // logs an entry.
                if (existing == null
                        || !existing.status.equals(this.sweep.status)
                        || !existing.summary.equals(this.sweep.summary)
                        || existing.attempts != this.sweep.attempts) {
                    this.store.insertQsoActivity(
                            this.sweep.attempts, this.sweep.updatedAt,
                            this.sweep.sessionId, "LoTW",
                            this.sweep.status, this.sweep.summary);
                }
                return Unit.INSTANCE;
            default:
                // The lotw_sync row is written by insert, or by update when it already exists.
                this.store.sessionQueries.upsert((DatabaseConnection) db, this.sweep);
                return null;
        }
    }
}
