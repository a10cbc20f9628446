package unnamed;

import android.content.Context;

/**
 * How to open one SQLite database: where (context and file name, optionally in the no-backup
 * directory), the callback that creates and migrates it, whether it may be deleted and recreated
 * when it cannot be recovered, and whether write-ahead logging is on.
 */
public final class ClubLogWorker2 {
    public final Context context;
    public final String name;
    public final PipeAdapter callback;
    public final boolean useNoBackupDirectory;
    public final boolean allowDataLossOnRecovery;
    public boolean writeAheadLoggingEnabled;

    public ClubLogWorker2(Context context, String name, PipeAdapter callback, boolean useNoBackupDirectory,
            boolean allowDataLossOnRecovery) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.allowDataLossOnRecovery = allowDataLossOnRecovery;
    }
}
