/*
 * Waits for a readiness callback and then queues the ClubLog receipt work on the app's scoped task
 * runner. The six constructor values pass through unchanged to a new ClubLogUploadTask, together
 * with the report and creds from onResult. That task is submitted under the name
 * "clublog-history-receipts".
 */
package unnamed;

/**
 * Hands the readiness result to a background task that records ClubLog history receipts.
 */
public final class ClubLogHistoryStarter implements ResultCallback2 {
    public final HistoryImporter session;
    public final FetchedBatch lookup;
    public final ExchangeBuilder recorder;
    public final String label;
    public final int startId;
    public final int batchSize;

    public ClubLogHistoryStarter(HistoryImporter session, FetchedBatch lookup, ExchangeBuilder recorder, String label, int startId, int batchSize) {
        this.session = session;
        this.lookup = lookup;
        this.recorder = recorder;
        this.label = label;
        this.startId = startId;
        this.batchSize = batchSize;
    }

    @Override
    public void onResult(ReadinessReport report, TxWindow creds) {
        var svc = (AppSupport) session.context;
        // A false return means the task was not accepted and will not run, so the session is ended
        // here with the paused message.
        if (!((ClockHost) svc.primary).activity.scopedTasks.submit(
                new ClubLogUploadTask(session, report, lookup, recorder, label, startId, batchSize, creds),
                "clublog-history-receipts"
        )) {
            session.endWithMessage("ClubLog history import paused before receipt recording.");
        }
    }
}
