package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The work database's schema steps that carry app state along. A step built with its versions only
 * asks for all work to be rescheduled once the database is open: from version 10 on through the
 * Preference table, before that through the legacy preferences file. The 9 to 10 step creates the
 * Preference table and moves into it what the two legacy preferences files held.
 */
public final class AppMigration extends DatabaseMigration {
    public static final String PREFERENCES_FILE = "androidx.work.util.preferences";
    public static final String ID_PREFERENCES_FILE = "androidx.work.util.id";
    public static final String KEY_RESCHEDULE_NEEDED = "reschedule_needed";
    public static final String KEY_LAST_CANCEL_ALL_TIME = "last_cancel_all_time_ms";
    public static final String KEY_NEXT_JOB_SCHEDULER_ID = "next_job_scheduler_id";
    public static final String KEY_NEXT_ALARM_MANAGER_ID = "next_alarm_manager_id";
    private static final String INSERT_PREFERENCE =
            "INSERT OR REPLACE INTO `Preference` (`key`, `long_value`) VALUES (?, ?)";

    public final Context context;
    /** True for the 9 to 10 step, which moves the legacy preferences. */
    public final boolean movesPreferences;

    public AppMigration(Context context, int startVersion, int endVersion) {
        super(startVersion, endVersion);
        this.context = context;
        this.movesPreferences = false;
    }

    public AppMigration(Context context) {
        super(9, 10);
        this.context = context;
        this.movesPreferences = true;
    }

    @Override
    public void migrate(DatabaseHandle database) {
        if (movesPreferences) {
            DatabaseConfig.execSql(database,
                    "CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
            moveLegacyPreferences(database);
            moveLegacyIds(database);
            return;
        }
        if (endVersion >= 10) {
            database.execute(INSERT_PREFERENCE, new Object[] {KEY_RESCHEDULE_NEEDED, 1L});
        } else {
            context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_RESCHEDULE_NEEDED, true).apply();
        }
    }

    /**
     * The file is cleared once its values are written; the migration's transaction covers both,
     * so a failed step leaves the table without them.
     */
    private void moveLegacyPreferences(DatabaseHandle database) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (!preferences.contains(KEY_RESCHEDULE_NEEDED) && !preferences.contains(KEY_LAST_CANCEL_ALL_TIME)) {
            return;
        }
        long lastCancelAll = preferences.getLong(KEY_LAST_CANCEL_ALL_TIME, 0L);
        long rescheduleNeeded = preferences.getBoolean(KEY_RESCHEDULE_NEEDED, false) ? 1L : 0L;
        database.execute(INSERT_PREFERENCE, new Object[] {KEY_LAST_CANCEL_ALL_TIME, lastCancelAll});
        database.execute(INSERT_PREFERENCE, new Object[] {KEY_RESCHEDULE_NEEDED, rescheduleNeeded});
        preferences.edit().clear().apply();
    }

    /** The next job and alarm ids; ids start at 0 when the file has none. */
    private void moveLegacyIds(DatabaseHandle database) {
        SharedPreferences ids = context.getSharedPreferences(ID_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (!ids.contains(KEY_NEXT_JOB_SCHEDULER_ID) && !ids.contains(KEY_NEXT_ALARM_MANAGER_ID)) {
            return;
        }
        long nextJobId = ids.getInt(KEY_NEXT_JOB_SCHEDULER_ID, 0);
        long nextAlarmId = ids.getInt(KEY_NEXT_ALARM_MANAGER_ID, 0);
        database.execute(INSERT_PREFERENCE, new Object[] {KEY_NEXT_JOB_SCHEDULER_ID, nextJobId});
        database.execute(INSERT_PREFERENCE, new Object[] {KEY_NEXT_ALARM_MANAGER_ID, nextAlarmId});
        ids.edit().clear().apply();
    }
}
