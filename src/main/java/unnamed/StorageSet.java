package unnamed;

import java.io.File;

/**
 * Storage collaborators that the attach hands on together, in one of two shapes: the app's files
 * (files dir as owner, external files dir, diagnostic log, the log keeper's action, the storage
 * callback) and the restore set (the BackupManager as owner, the catalogs, the restore bridge,
 * the app-state restore step). Readers cast the slot they need, as the activation restore reads
 * owner as the BackupManager.
 */
public final class StorageSet {
    public final Object owner;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public StorageSet(File filesDir, File externalFilesDir, DiagnosticLog log, Object logAction,
            ActivityCallback callback) {
        this.owner = filesDir;
        this.second = externalFilesDir;
        this.third = log;
        this.fourth = logAction;
        this.fifth = callback;
    }

    public StorageSet(BackupManager backups, Catalogs catalogs, MainActivityBridge bridge, ObjectTask restoreState) {
        this.owner = backups;
        this.second = catalogs;
        this.third = bridge;
        this.fourth = restoreState;
        this.fifth = null;
    }
}
