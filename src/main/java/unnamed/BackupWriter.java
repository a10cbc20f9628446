package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Keeps a copy of the log before a QSO is deleted: the logbook's own backup (LogbookManager
 * .backupQso) under the label "pre-delete-qso" and the given timestamp name.
 */
public final class BackupWriter {
    public final LogbookManager logbook;

    public BackupWriter(LogbookManager logbook) {
        this.logbook = logbook;
    }

    /**
     * Writes the backup for deleting qso. A failed write throws, so the caller leaves the QSO in
     * place.
     */
    public BackupFile backupQso(QsoEntry qso, String timestampName) {
        try {
            File file = logbook.backupQso(null, "pre-delete-qso", timestampName);
            if (file == null) {
                throw new IOException("No backup written before deleting " + qso.callsign);
            }
            return new BackupFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
