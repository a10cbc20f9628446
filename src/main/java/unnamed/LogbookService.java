package unnamed;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * What deleting a logged QSO needs (BackgroundTask's deletion job): the backup writer that keeps
 * a copy of the QSO first, the app handle that gives the clock and posts to the UI thread, the
 * queue whose worked state forgets the QSO, the contacts waiting for upload, the draft text of
 * the log form, and the deletion under way (its DeletionToken, null when none). Log lines go to
 * logSink.
 */
public final class LogbookService {
    public final Object backups;
    public final Object appHandle;
    public final Object store;
    public final PendingUploads pending;
    public final DraftState draft;
    public final AtomicReference<DeletionToken> activeDeletion = new AtomicReference<>();
    public final Consumer<String> logSink;

    public LogbookService(Object backups, Object appHandle, QsoQueueManager store, PendingUploads pending,
                          DraftState draft, Consumer<String> logSink) {
        this.backups = backups;
        this.appHandle = appHandle;
        this.store = store;
        this.pending = pending;
        this.draft = draft;
        this.logSink = logSink;
    }

    /** Milliseconds since start, a TimeSource.now() reading (monotonic nanoseconds). */
    public long elapsedSince(long start) {
        return (TimeSource.now() - start) / 1_000_000L;
    }

    public void log(String message) {
        logSink.accept(message);
    }
}
