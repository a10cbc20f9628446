package unnamed;

import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background work picked by kind. Kind 11 opens a LoTW history import: it checks the station's
 * web report access, reads the saved checkpoint and starts the date ranges still to import.
 * Kind 18 writes the latest QSO scoring snapshot of a LikelihoodSaver, and any snapshot that
 * arrives while it writes, then clears the saver's saving flag.
 */
public final class IndexedTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public IndexedTask(int kind, LikelihoodSaver saver) {
        this.kind = kind;
        this.owner = saver;
        this.argument = null;
    }

    public IndexedTask(int kind, QsoSyncManager manager, LocalDate today) {
        this.kind = kind;
        this.owner = manager;
        this.argument = today;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11:
                startLotwImport((QsoSyncManager) owner, (LocalDate) argument);
                return;
            case 18:
                saveLikelihoods((LikelihoodSaver) owner);
                return;
            default:
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }

    private static void startLotwImport(QsoSyncManager manager, LocalDate today) {
        LotwUploadManager lotw = (LotwUploadManager) manager.lock;
        SessionEntry credentials;
        List ranges;
        try {
            credentials = lotw.checkWebReportAccess();
            LotwHistoryProgress saved = lotw.loadCheckpoint();
            // resumeRanges reads the saved date itself: none restarts the history, and the
            // 1899-12-31 mark of a finished history leaves nothing to import.
            ranges = QsoSyncManager.resumeRanges(today, saved == null || saved.nextDate == null ? "" : saved.nextDate.trim());
        } catch (GeneralSecurityException | RuntimeException | LinkageError failure) {
            manager.reportImportFailure(failure);
            return;
        }
        if (((AtomicBoolean) manager.programStates).get()) {
            manager.stopImport("LoTW history import stopped by operator.");
            return;
        }
        manager.importLotwRanges(credentials, ranges, new ImportCounts(0, 0, 0, 0, 0), 0);
    }

    private static void saveLikelihoods(LikelihoodSaver saver) {
        while (true) {
            String snapshot;
            synchronized (saver) {
                snapshot = saver.pendingSnapshot;
                if (snapshot == null) {
                    saver.saving = false;
                    saver.notifyAll();
                    return;
                }
            }
            // A failed commit leaves the snapshot pending; the failure callback releases the
            // saving flag, and close() tries once more.
            if (!saver.prefs.edit().putString("qso_likelihood_calibration_v1", snapshot).commit()) {
                SpotClient.raiseStateMessage("Scoring snapshot was not committed");
            }
            synchronized (saver) {
                // A newer snapshot that came in during the write stays and is written next.
                if (saver.pendingSnapshot == snapshot) {
                    saver.pendingSnapshot = null;
                }
            }
        }
    }
}
