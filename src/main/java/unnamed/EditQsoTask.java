package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The QSO edit of a logbook kept without a database, run on the logbook worker as LogTask's
 * delete is: the JSON-lines log is backed up first (named after the reason), then the edited QSO
 * takes the place of the original's line. It keeps the original's record id, as the database edit
 * (QsoLogRepository.replaceQso) does, and other lines of the same contact go, so one copy is left.
 */
public final class EditQsoTask implements Callable {
    public final LogbookStore worker;
    public final String reason;
    public final QsoRecord2 original;
    public final QsoRecord2 edited;

    public EditQsoTask(LogbookStore worker, String reason, QsoRecord2 original, QsoRecord2 edited) {
        this.worker = worker;
        this.reason = reason;
        this.original = original;
        this.edited = edited;
    }

    @Override
    public final Object call() throws Exception {
        if (original == null || edited == null) {
            throw new IllegalArgumentException("Both original and replacement QSOs are required.");
        }
        QsoLogStore log = worker.logFile;
        File file = (File) log.op;
        File backup = worker.backupFile("pre-edit-qso", reason);
        ArrayList entries = log.readEntries(file);
        QsoRecord2 replacement = edited.withRecordId(original.recordId);
        ArrayList updated = new ArrayList(entries.size());
        boolean replaced = false;
        for (Object entry : entries) {
            if (!QsoLogStore.sameContact((QsoRecord2) entry, original)) {
                updated.add(entry);
            } else if (!replaced) {
                updated.add(replacement);
                replaced = true;
            }
        }
        // An original no longer in the log is a conflict, as in the database edit: nothing is
        // written, and the caller reloads the log view.
        if (!replaced) {
            throw new ConflictException("The edited QSO is no longer in the log.");
        }
        QsoLogStore.writeAtomically(file, log.exportJsonl(updated));
        return new RootDirectory(backup);
    }
}
