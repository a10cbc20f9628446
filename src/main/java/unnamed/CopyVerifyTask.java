/*
 * Copies a list of items into the owner's database, then reads each one back, and records a
 * LocalCacheMigrationState only when every item is found again. Mode 0 treats the items as strings
 * and gives them consecutive ids. Mode 1 treats them as ActivityReferenceEntry values and compares
 * each stored field. A failed read-back logs a warning and returns before the state is recorded,
 * so an incomplete copy is not marked as done.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class CopyVerifyTask implements Runnable {
    public final int mode;
    public final CacheStore owner;
    public final ArrayList items;
    public final String label;

    /**
     * Passing owner before items selects mode 0; the other argument order selects mode 1.
     */
    public CopyVerifyTask(CacheStore owner, ArrayList items, String label) {
        this.mode = 0;
        this.owner = owner;
        this.items = items;
        this.label = label;
    }

    public CopyVerifyTask(ArrayList items, CacheStore owner, String label) {
        this.mode = 1;
        this.items = items;
        this.owner = owner;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Ids continue from the value this query returns: if it returns 41 and the items
                // are "A" and "B", they are stored as 42 and 43.
                long nextHashId = ((Long) DatabaseExecutor.execute(this.owner.db, true, false, new ReadOperatorQueries(13))).longValue();
                Iterator it = this.items.iterator();
                while (it.hasNext()) {
                    Long nextId = Long.valueOf(nextHashId + 1);
                    nextHashId = nextId.longValue();
                    ((Long) DatabaseExecutor.execute(this.owner.db, false, true, new SwitchDispatcher(3, this.owner, new LabelledTimestamp(nextId.longValue(), (String) it.next())))).longValue();
                }
                Iterator it2 = this.items.iterator();
                while (it2.hasNext()) {
                    // A null lookup result for any string stops the run at the first missing item.
                    if (((LabelledTimestamp) DatabaseExecutor.execute(this.owner.db, true, false, new SyncQueryTask(5, (String) it2.next()))) == null) {
                        Log3.warn("Callsign copy verification failed.");
                        return;
                    }
                }
                DatabaseExecutor.execute(this.owner.db, false, true, new SwitchDispatcher(5, this.owner, new LocalCacheMigrationState("callsign-hash-v1", this.label)));
                return;
            default:
                Iterator it3 = this.items.iterator();
                while (it3.hasNext()) {
                    DatabaseExecutor.execute(this.owner.db, false, true, new SwitchDispatcher(4, this.owner, (ActivityReferenceEntry) it3.next()));
                }
                Iterator it4 = this.items.iterator();
                while (it4.hasNext()) {
                    ActivityReferenceEntry expected = (ActivityReferenceEntry) it4.next();
                    ActivityReferenceEntry activityReferenceCache = (ActivityReferenceEntry) DatabaseExecutor.execute(this.owner.db, true, false, new SyncQueryTask(4, expected.reference));
                    // The read-back must match reference, name, kind, id and active exactly; a
                    // missing entry counts as a mismatch.
                    if (activityReferenceCache == null || !expected.reference.equals(activityReferenceCache.reference) || !expected.name.equals(activityReferenceCache.name) || !expected.kind.equals(activityReferenceCache.kind) || !expected.id.equals(activityReferenceCache.id) || expected.active != activityReferenceCache.active) {
                        Log3.warn("Activity-reference copy verification failed.");
                        return;
                    }
                }
                // Reached only after every entry matched.
                DatabaseExecutor.execute(this.owner.db, false, true, new SwitchDispatcher(5, this.owner, new LocalCacheMigrationState("activity-reference-tsv-v1", this.label)));
                return;
        }
    }
}
