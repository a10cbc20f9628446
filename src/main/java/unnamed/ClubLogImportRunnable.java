/*
 * Runs one step of the ClubLog history import on a shared HistoryImporter, with idx choosing the
 * step. Index 0 claims the running flag, clears the stop flag and hands a reconcile task to the
 * activity's background queue. Index 1 only asks a running import to stop after its current batch.
 * Any other index builds the import request, fingerprints its history, asks the uploader where to
 * resume, and schedules the merge from that offset. The owner's running and stopFlag are shared by
 * all of these steps.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runnable that starts, stops or resumes the ClubLog history import. */
public final class ClubLogImportRunnable implements Runnable
{
    public ClubLogImportRunnable(
        final HistoryImporter one,
        final int idx
    ) {
        this.idx = idx;
        this.owner = one;
    }

    public final int idx;
    public final HistoryImporter owner;

    @Override
    public void run() {
        switch(idx) {
            case 0: {
                // compareAndSet claims the flag atomically, so when two starts race only one wins;
                // the loser reports and returns without touching the stop flag.
                if (!((AtomicBoolean) owner.running).compareAndSet(false, true)) {
                    owner.setStatus("ClubLog history import is already running.");
                    return;
                }
                ((AtomicBoolean) owner.stopFlag).set(false);
                owner.setStatus("Checking previously imported ClubLog contacts…");
                final var onFinish = new HistoryImportConsumer(owner, 0);
                final var onError = new HistoryImportConsumer(owner, 1);
                // The reconcile runs on the activity's background tasks, as the download after it
                // does; a refused submit ends the import with a message.
                final var queue = ((ClockHost) ((AppSupport) owner.context).primary).activity.scopedTasks;
                if (!queue.submit(new QueueTask(queue, onFinish, onError, 1), "clublog-history-reconcile")) {
                    onError.accept("ClubLog history import could not start while BelleTo is stopping.");
                }
                break;
            }
            case 1: {
                // With no import running, the stop request is ignored, so stopFlag is not set for
                // a later start.
                if (((AtomicBoolean) owner.running).get()) {
                    ((AtomicBoolean) owner.stopFlag).set(true);
                    owner.setStatus(
                        "ClubLog history import will stop after the current batch."
                    );
                }
                break;
            }
            default: {
                // This cast sits outside the try, so a ClassCastException here escapes run instead
                // of reaching reportFailure.
                final var uploader = (ClubLogUploader) owner.source;
                // Failures while loading, fingerprinting or importing, including LinkageError, go
                // to reportFailure instead of escaping run.
                try {
                    final ExchangeBuilder history = uploader.buildImportRequest();
                    // The same fingerprint goes to both importStatus and scheduleMerge, which ties
                    // the resume point to this exact history list.
                    final String fingerprint = HistoryImporter.computeDigest((List) history.cache);
                    final ImportStatus resume = uploader.importStatus(history, fingerprint);
                    final int offset = resume.nextOffset;
                    // A restart message takes precedence over the offset message; with no restart
                    // and offset 0 the merge starts from the beginning without a status update.
                    if (resume.restarted) {
                        owner.setStatus(
                            "ClubLog history changed since the last attempt; safely rechecking from the start…"
                        );
                    } else if (offset > 0) {
                        owner.setStatus("Resuming ClubLog history after " + offset + " remote QSOs…");
                    }
                    owner.scheduleMerge(history, fingerprint, offset, 0, 100);
                } catch (Exception | LinkageError e) {
                    owner.reportFailure(e);
                }
                break;
            }
        }
    }

}
