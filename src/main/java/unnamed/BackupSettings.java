package unnamed;

import android.content.SharedPreferences;

/**
 * The backup settings of the runtime: the preferences they are kept in, the log that reports
 * their failures and the task runner their writes go through.
 */
public final class BackupSettings {
    public final SharedPreferences preferences;
    public final DispatcherTask log;
    public final TaskRunner runner;

    public BackupSettings(SharedPreferences preferences, DispatcherTask log, TaskRunner runner) {
        if (preferences == null) {
            Checks.fail("Backup settings need their preferences.");
            throw null;
        }
        this.preferences = preferences;
        this.log = log;
        this.runner = runner;
    }
}
