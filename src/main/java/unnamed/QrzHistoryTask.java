/*
 * Handles three QRZ history import actions on one HistoryImporter, selected by operation.
 * Operation 0 claims the running flag, clears stopFlag and submits a new instance with operation 2
 * to the scoped task runner. Operation 1 sets stopFlag only if an import is running. Any other
 * value connects, reads the saved cursor and schedules the first page.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts, cancels or runs the QRZ history import, depending on the operation.
 */
public final class QrzHistoryTask implements Runnable {
    public final int operation;
    public final HistoryImporter importer;

    public QrzHistoryTask(HistoryImporter importer, int operation) {
        this.operation = operation;
        this.importer = importer;
    }

    @Override
    public void run() {
        var operation = this.operation;
        var importer = this.importer;
        switch (operation) {
            case 0: {
                // compareAndSet lets only one start claim the running flag; a second start while
                // an import is running only reports that status.
                if (!((AtomicBoolean) importer.running).compareAndSet(false, true)) {
                    importer.setStatus("QRZ history import is already running.");
                    return;
                }
                ((AtomicBoolean) importer.stopFlag).set(false);
                importer.setStatus("Connecting to QRZ history…");
                var svc = (RuntimeServiceHub) importer.context;
                if (!((ScopedTasks) ((RuntimeServiceHub) svc.target).collaborator).submit(
                        new QrzHistoryTask(importer, 2),
                        "qrz-history-start"
                )) {
                    importer.endWithMessage("QRZ history import could not start while BelleTo is stopping.");
                }
                return;
            }
            case 1: {
                if (!((AtomicBoolean) importer.running).get()) {
                    return;
                }
                ((AtomicBoolean) importer.stopFlag).set(true);
                importer.setStatus("QRZ history import will stop after the current batch.");
                return;
            }
            default:
                try {
                    var session = importer.connectWithRetry();
                    var after = ((QsoSyncManager) importer.source).getQrzHistoryCursor(session);
                    // A cursor of 0 means no saved position. Otherwise the message shows one less
                    // than the cursor, so a cursor of 501 shows log ID 500.
                    importer.setStatus(after == 0L ? "Downloading QRZ history…" : "Resuming QRZ history after log ID " + (after - 1L) + "…");
                    importer.schedulePage(session, after, 0, 0, 0, "", true);
                } catch (final Exception | LinkageError throwable) {
                    importer.reportFailure(throwable);
                }
                break;
        }
    }
}
