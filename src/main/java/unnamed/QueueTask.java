package unnamed;

/**
 * The first step of a ClubLog history import, run on the import's task queue: the local log is
 * reconciled (proven QRZ/ClubLog duplicates merged after a backup) before anything is downloaded.
 * The merged count goes to onFinish and a failure's message to onError, both on the UI thread.
 */
public final class QueueTask implements Runnable {
    public final ScopedTasks queue;
    public final HistoryImportConsumer onFinish;
    public final HistoryImportConsumer onError;
    public final int kind;

    public QueueTask(ScopedTasks queue, HistoryImportConsumer onFinish, HistoryImportConsumer onError, int kind) {
        this.queue = queue;
        this.onFinish = onFinish;
        this.onError = onError;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The ClubLog importer's context holds the clock host, whose bridge reaches the logbook.
        HistoryImporter importer = onFinish.owner;
        MainActivityBridge bridge = ((ClockHost) ((AppSupport) importer.context).primary).bridge;
        try {
            final int merged = bridge.activity.logbookManager.reconcileHistory(
                    bridge.formatTimestamp(bridge.getClockMillis()));
            bridge.postToUi(() -> onFinish.accept(merged));
        } catch (final Exception | LinkageError problem) {
            bridge.logByKind("Historical QSO reconciliation failed: " + RadioOperatingController.failureMessage(problem));
            bridge.postToUi(new ThrowableErrorDispatcher(onError, problem, 1));
        }
    }
}
