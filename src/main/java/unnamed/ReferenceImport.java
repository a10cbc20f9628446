package unnamed;

import java.util.List;

/**
 * Copies the legacy activity-reference file into the local cache, inside the caller's transaction:
 * every parsed row is inserted, then the migration is recorded with the file's checksum, so a
 * later start finds the verified copy and only archives the file.
 */
public final class ReferenceImport implements Runnable {
    public static final String MIGRATION_ID = "activity-reference-tsv-v1";

    public final List entries;
    public final CacheStore store;
    public final String checksum;

    public ReferenceImport(List entries, CacheStore store, String checksum) {
        this.entries = entries;
        this.store = store;
        this.checksum = checksum;
    }

    @Override
    public void run() {
        for (Object entry : entries) {
            AdifLotwUtils.runOnDatabase(store.db, false, true, new SwitchDispatcher(4, store, (ActivityReferenceEntry) entry));
        }
        AdifLotwUtils.runOnDatabase(store.db, false, true,
                new SwitchDispatcher(5, store, new LocalCacheMigrationState(MIGRATION_ID, checksum)));
    }
}
