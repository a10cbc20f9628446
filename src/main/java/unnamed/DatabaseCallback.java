package unnamed;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Hooks a database runs when it is created, opened or wiped by a destructive migration. Built
 * with no argument it is WorkManager's cleanup callback: each open prunes finished work older
 * than a day that no unfinished work still depends on. Subclasses pass false and override the
 * hooks they need.
 */
public class DatabaseCallback {
    /** Finished work (succeeded, failed or cancelled) is kept at least this long past its retention. */
    public static final long PRUNE_THRESHOLD_MILLIS = TimeUnit.DAYS.toMillis(1L);

    public final boolean pruneFinishedWork;

    public DatabaseCallback() {
        this(true);
    }

    public DatabaseCallback(boolean pruneFinishedWork) {
        this.pruneFinishedWork = pruneFinishedWork;
    }

    public void onCreate(Database database) {
        Log.d("Room", "created " + database);
    }

    public void onOpen(Database database) {
        if (!pruneFinishedWork) {
            return;
        }
        long cutoff = System.currentTimeMillis() - PRUNE_THRESHOLD_MILLIS;
        try (SqlStatement statement = database.prepare(
                "DELETE FROM workspec WHERE state IN (2, 3, 5) AND (last_enqueue_time + minimum_retention_duration) < ?"
                        + " AND (SELECT COUNT(*)=0 FROM dependency WHERE prerequisite_id=id AND work_spec_id NOT IN"
                        + " (SELECT id FROM workspec WHERE state IN (2, 3, 5)))")) {
            statement.bindLong(1, cutoff);
            statement.execute();
        }
    }

    public void onDestructiveMigration(Database database) {
        Log.w("Room", "destructive migration wiped " + database);
    }
}
