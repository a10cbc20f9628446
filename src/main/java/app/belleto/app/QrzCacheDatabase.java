/*
 * Abstract cache database with one DAO. It is opened as a shared instance over
 * qrz-station-cache.db using write-ahead logging, with no migrations and no callback added here.
 */
package app.belleto.app;

import android.content.Context;

import unnamed.AppSupport;
import unnamed.DatabaseBuilder;
import unnamed.JournalMode;
import unnamed.Scheduler;
import unnamed.StationUtils;

public abstract class QrzCacheDatabase extends Scheduler {
    public abstract AppSupport stationCacheDao();

    public static volatile QrzCacheDatabase instance;

    /**
     * Double-checked locking, as in OperatorDataDatabase. There is no null check, so a null
     * context fails only on the first build.
     */
    public static QrzCacheDatabase getInstance(Context context) {
        QrzCacheDatabase local = instance;
        if (local != null) {
            return local;
        }
        synchronized (QrzCacheDatabase.class) {
            if (instance == null) {
                DatabaseBuilder builder = StationUtils.databaseBuilder(context.getApplicationContext(), QrzCacheDatabase.class, "qrz-station-cache.db");
                builder.journalMode = JournalMode.WRITE_AHEAD_LOGGING;
                instance = (QrzCacheDatabase) builder.build();
            }
            return instance;
        }
    }
}
