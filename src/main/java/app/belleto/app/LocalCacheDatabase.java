/*
 * Declares the local cache database and hands out one process-wide instance, built lazily with
 * write-ahead logging on local-cache.db.
 */
package app.belleto.app;

import android.content.Context;

import unnamed.CacheStore;
import unnamed.DatabaseBuilder;
import unnamed.JournalMode;
import unnamed.Scheduler;
import unnamed.StationUtils;

public abstract class LocalCacheDatabase extends Scheduler {
    public abstract CacheStore callsignCacheDao();

    public static volatile LocalCacheDatabase instance;

    public static LocalCacheDatabase getInstance(Context context) {
        // The volatile field is read once into a local, so the fast path returns without locking.
        LocalCacheDatabase local = instance;
        if (local != null) {
            return local;
        }
        synchronized (LocalCacheDatabase.class) {
            if (instance == null) {
                // A null context is rejected only while no instance exists; once the database is
                // built, any context, even null, gets the singleton.
                if (context == null) {
                    throw new IllegalArgumentException("Context is required.");
                }

                // Building from the application context keeps the singleton from holding a
                // shorter-lived caller context such as an activity.
                DatabaseBuilder builder = StationUtils.databaseBuilder(
                        context.getApplicationContext(),
                        LocalCacheDatabase.class,
                        "local-cache.db");
                builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
                instance = (LocalCacheDatabase) builder.build();
            }
            return instance;
        }
    }
}
