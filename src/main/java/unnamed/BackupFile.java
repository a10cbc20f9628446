package unnamed;

import java.io.File;

/** A backup copy the logbook wrote before it changed a QSO. */
public final class BackupFile {
    public final File file;

    public BackupFile(File file) {
        this.file = file;
    }
}
