package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * A change to the JSON-lines logbook, run on its worker when there is no operator database.
 * Kind 0 clears the normal log, keeping only the given activation entries; kind 1 deletes one
 * QSO. Each first copies the log into a backup under the same label the database path uses, and
 * returns that backup (a RootDirectory with a null file when there was no log to copy).
 */
public final class LogTask implements Callable {
    public final int kind;
    public final LogbookStore worker;
    /** The time stamp (kind 0) or the reason (kind 1) the backup is named after. */
    public final String label;
    /** Kind 0: the entries kept. Kind 1: the QSO removed. */
    public final Object target;

    public LogTask(LogbookStore worker, String label, Object target, int kind) {
        this.kind = kind;
        this.worker = worker;
        this.label = label;
        this.target = target;
    }

    @Override
    public final Object call() throws Exception {
        QsoLogStore log = worker.logFile;
        File file = (File) log.op;
        switch (kind) {
            case 0: {
                File backup = worker.backupFile("pre-clear-normal", label);
                if (backup == null && file.exists()) {
                    throw new IllegalStateException("Could not back up the log.");
                }
                QsoLogStore.writeAtomically(file, log.exportJsonl((ArrayList) target));
                return new RootDirectory(backup);
            }
            default: {
                QsoRecord2 qso = (QsoRecord2) target;
                if (qso == null) {
                    throw new IllegalArgumentException("QSO entry is required.");
                }
                File backup = worker.backupFile("pre-delete-qso", label);
                if (backup == null && file.exists()) {
                    throw new IllegalStateException("Could not back up the log.");
                }
                ArrayList entries = log.readEntries(file);
                // Every line of the same contact goes, so no copy of it is left behind.
                entries.removeIf(entry -> QsoLogStore.sameContact((QsoRecord2) entry, qso));
                QsoLogStore.writeAtomically(file, log.exportJsonl(entries));
                return new RootDirectory(backup);
            }
        }
    }
}
