package unnamed;

import java.util.List;

/**
 * The clean-import continuation of one LoTW history segment (QsoSyncManager.importLotwBatch): the
 * parsed batch arrives on the main thread, and the receipts are recorded, the counts merged and
 * the next segment started on the import's task scope (StationUpdateTask kind 1).
 */
public final class HistoryImportTask2 implements ResultCallback2 {
    public final QsoSyncManager sync;
    public final SessionEntry credentials;
    public final SourceSegment segment;
    public final ImportCounts counts;
    public final DateRange window;
    public final List submitted;
    public final List queue;
    public final List rest;

    public HistoryImportTask2(QsoSyncManager sync, SessionEntry credentials, SourceSegment segment, ImportCounts counts,
            DateRange window, List submitted, List queue, List rest) {
        this.sync = sync;
        this.credentials = credentials;
        this.segment = segment;
        this.counts = counts;
        this.window = window;
        this.submitted = submitted;
        this.queue = queue;
        this.rest = rest;
    }

    @Override
    public void onResult(ReadinessReport report, TxWindow imported) {
        StationUpdateTask task = new StationUpdateTask(sync, report, segment, submitted, credentials, counts, imported,
                window, queue, rest, 1);
        RadioStartupHelper helper = (RadioStartupHelper) sync.context;
        // A refused submission stops the import, as the other steps of the run do.
        if (!((ScopedTasks) ((LogbookRepository) helper.state).store).submit(task, "lotw-history-receipts")) {
            sync.stopImport("LoTW history import could not continue while BelleTo is stopping.");
        }
    }
}
