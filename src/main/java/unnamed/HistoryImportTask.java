/*
 * Processes one fetched page of QRZ history and decides what follows. It pairs each readiness
 * warning with the page entry at the same index, merges the warning's record with the cache, and
 * queues it with the entry's ADIF form and the hub's target. It then refreshes QRZ state. If the
 * importer's stop flag is set, it optionally saves progress and ends with a count; otherwise it
 * saves progress if asked and either finishes or schedules the next page. Any exception or linkage
 * error is passed to reportFailure.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HistoryImportTask implements Runnable {
    public final HistoryImporter importer;
    public final ReadinessReport report;
    public final RemotePage page;
    public final RuntimeServiceHub hub;
    public final boolean persistProgress;
    public final long checkpoint;
    public final int importedBefore;
    public final List remoteQsos;
    public final int slotOffset;
    public final TxWindow window;
    public final int importMode;
    public final String importTag;

    public HistoryImportTask(HistoryImporter historyImporter, ReadinessReport readinessReport, RemotePage remotePage, RuntimeServiceHub runtimeServiceHub, boolean persistProgress, long checkpoint, int importedBefore, List remoteQsos, int slotOffset, TxWindow txWindow, int importMode, String importTag) {
        this.importer = historyImporter;
        this.report = readinessReport;
        this.page = remotePage;
        this.hub = runtimeServiceHub;
        this.persistProgress = persistProgress;
        this.checkpoint = checkpoint;
        this.importedBefore = importedBefore;
        this.remoteQsos = remoteQsos;
        this.slotOffset = slotOffset;
        this.window = txWindow;
        this.importMode = importMode;
        this.importTag = importTag;
    }

    @Override
    public final void run() {
        HistoryImporter historyImporter = this.importer;
        ReadinessReport readinessReport = this.report;
        RemotePage remotePage = this.page;
        RuntimeServiceHub runtimeServiceHub = this.hub;
        boolean persistProgress = this.persistProgress;
        long checkpoint = this.checkpoint;
        int importedBefore = this.importedBefore;
        List remoteQsos = this.remoteQsos;
        int slotOffset = this.slotOffset;
        TxWindow txWindow = this.window;
        int importMode = this.importMode;
        String importTag = this.importTag;
        try {
            // The two lists are matched by index, so a size mismatch would pair records with the
            // wrong entries; the page is rejected instead.
            if (readinessReport.warnings.size() != remotePage.entries.size()) {
                throw new IllegalStateException("QRZ history page lost contact identity.");
            }
            for (int i = 0; i < remotePage.entries.size(); i++) {
                QsoRecord2 mergeWithRemote = ((RuntimeServiceHub) historyImporter.cache).mergeWithRemote((QsoRecord2) readinessReport.warnings.get(i));
                TupleKey tuple = (TupleKey) remotePage.entries.get(i);
                ((QsoSyncManager) historyImporter.source).queueQrzHistory(mergeWithRemote, tuple.second, AdifLotwUtils.toAdifRecord(tuple.first.values), (String) ((ObjectPair) runtimeServiceHub.target).first, Clock.NOW.getAsLong());
            }
            ((QsoSyncManager) historyImporter.source).refreshQrzState();
            // The stop flag is read only after the whole page is queued, so a stop takes effect
            // between pages and does not interrupt this loop.
            if (((AtomicBoolean) historyImporter.stopFlag).get()) {
                if (persistProgress) {
                    ((QsoSyncManager) historyImporter.source).saveQrzProgress(runtimeServiceHub, checkpoint);
                }
                // The count includes this page: 100 imported before plus 50 here reports 150.
                historyImporter.endWithMessage("QRZ history import stopped by operator after " + (importedBefore + remoteQsos.size()) + " remote QSOs.");
                return;
            }
            int size = remoteQsos.size();
            int nextSlot = txWindow.startSlot + slotOffset;
            if (persistProgress) {
                ((QsoSyncManager) historyImporter.source).saveQrzProgress(runtimeServiceHub, checkpoint);
            }
            int importedTotal = importedBefore + size;
            // A page with fewer than 50 QSOs is treated as the last and ends the import. With 50
            // or more another page is scheduled. Example: 37 QSOs with 100 before finishes with
            // importedTotal 137.
            if (size < 50) {
                historyImporter.finishImport(runtimeServiceHub, nextSlot, importedTotal, importMode, importTag);
            } else {
                historyImporter.schedulePage(runtimeServiceHub, checkpoint, nextSlot, importedTotal, importMode, importTag, persistProgress);
            }
        } catch (Exception | LinkageError e) {
            historyImporter.reportFailure(e);
        }
    }
}
