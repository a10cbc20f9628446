package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runs one of three jobs chosen by the constructor. The mode decides how each shared field is cast
 * in run. Mode 3 is not a job but the app's named task runner: post and submit run work on the
 * background executor, and submit hands its result to the main thread.
 */
public final class TaskRunner implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object src;
    public final Object state;
    public final Object detail;
    public final Object extra;
    /**
     * Holds the dial frequency in mode 0, the value from currentTime in mode 1, and the closeout
     * id in mode 2.
     */
    public final long dialHz;

    public TaskRunner(ClubLogUploader b, QsoRecord2 c, String correlationId, String source, CaseInsensitiveFields fields, long dialHz) {
        this.mode = 0;
        this.owner = b;
        this.src = c;
        this.state = correlationId;
        this.detail = source;
        this.extra = fields;
        this.dialHz = dialHz;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 3:
                // The task runner holds executors; it is not a job of its own.
                throw new UnsupportedOperationException("A task runner is not a job");
            case 0: {
                ClubLogUploader uploader = (ClubLogUploader) this.owner;
                QsoRecord2 record = (QsoRecord2) this.src;
                String correlationId = (String) this.state;
                String sourceEvidence = (String) this.detail;
                CaseInsensitiveFields fields = (CaseInsensitiveFields) this.extra;
                OperatorDao dao = uploader.qsoDao;
                ContactRecord existing = dao.findRecordByKeys(record.recordId, correlationId);
                String previousDetail = "";
                String evidence;
                // Without a stored record, the source evidence is saved as it is.
                if (existing == null) {
                    evidence = "";
                } else {
                    evidence = existing.remoteId;
                }
                Map values = fields.values;
                merge: {
                    // Merging happens only when evidence is already stored. Every early return
                    // below skips the upsert and the queued review delete.
                    if (evidence != null && !evidence.isEmpty()) {
                        List savedRecords;
                        try {
                            savedRecords = QrzAdifUtil.parseRecords(evidence);
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Saved ClubLog history evidence cannot be read; review required.", e);
                        }
                        // One to four saved records are accepted. Zero or more than four stop the
                        // run without writing.
                        if (savedRecords.isEmpty() || savedRecords.size() > 4) {
                            Log2.fail("Saved ClubLog history evidence needs review.");
                            return;
                        }
                        String identity = ClublogHistoryReview.reviewKey(values);
                        List sourceRecords;
                        try {
                            sourceRecords = QrzAdifUtil.parseRecords(sourceEvidence);
                        } catch (IOException e) {
                            throw new IllegalArgumentException("ClubLog history source evidence cannot be read; review required.", e);
                        }
                        // The source must be exactly one record with the same identity key as the
                        // fields.
                        if (sourceRecords.size() != 1 || !identity.equals(ClublogHistoryReview.reviewKey(((CaseInsensitiveFields) sourceRecords.get(0)).values))) {
                            Log2.fail("ClubLog history source identity needs review.");
                            return;
                        }
                        // An identical saved record keeps the stored evidence unchanged
                        if (!identity.isEmpty()) {
                            for (Object item : savedRecords) {
                                CaseInsensitiveFields saved = (CaseInsensitiveFields) item;
                                if (identity.equals(ClublogHistoryReview.reviewKey(saved.values))
                                        && saved.values.equals(((CaseInsensitiveFields) sourceRecords.get(0)).values)) {
                                    // Skips the assignment at the end of the block, so the stored
                                    // evidence is rewritten unchanged.
                                    break merge;
                                }
                            }
                        }
                        // Any saved record that disagrees with the fields throws, and nothing is
                        // written.
                        for (Object item : savedRecords) {
                            if (!BelletoUtils.fieldsMatch(((CaseInsensitiveFields) item).values, values)) {
                                throw new IllegalArgumentException("ClubLog history has conflicting contacts for " + BelletoUtils.field("CALL", values)
                                        + " on " + BelletoUtils.field("QSO_DATE", values) + " at " + BelletoUtils.field("TIME_ON", values)
                                        + " UTC; review the two ClubLog entries.");
                            }
                        }
                        if (savedRecords.size() >= 4) {
                            Log2.fail("ClubLog history has more than four records for one QSO; review required.");
                            return;
                        }
                        // New evidence is appended after the saved evidence, one line per record.
                        sourceEvidence = CodeUtils.concat(evidence, "\n", sourceEvidence);
                    }
                    evidence = sourceEvidence;
                }
                // An existing detail is kept. Only the status, message and evidence are replaced.
                String detailText = existing != null ? existing.adif : previousDetail;
                dao.insertRecord(new ClublogSyncRecord(record.recordId, correlationId, "VERIFIED", "Present in ClubLog history.", record.startMillis, this.dialHz, detailText, evidence));
                String contactKey = ClublogHistoryReview.reviewKey(fields.values);
                DatabaseExecutor.performBlocking(dao.db, false, true, new SyncStatementTask(19, correlationId, contactKey));
                break;
            }
            case 1: {
                BackgroundWriter writer = (BackgroundWriter) this.owner;
                String grid = (String) this.state;
                String session = (String) this.detail;
                long hz = this.dialHz;
                FtMode digitalMode = (FtMode) this.src;
                List list = (List) this.extra;
                try {
                    writer.logMessage("PSK Reporter upload: sent=" + writer.handler.submitSpots(session, grid, hz, digitalMode, list) + " dialHz=" + hz + " mode="
                            + digitalMode.name());
                } catch (Exception | LinkageError e) {
                    writer.logMessage("PSK Reporter upload failed: " + e.getMessage());
                }
                break;
            }
            default: {
                QsoTransmitter transmitter = (QsoTransmitter) this.owner;
                AtomicBoolean active = (AtomicBoolean) this.src;
                RfPowerAdjuster tracker = (RfPowerAdjuster) this.state;
                DiagnosticLog log = (DiagnosticLog) this.detail;
                ReleaseToken releaseToken = (ReleaseToken) this.extra;
                // The flag lets the closeout sequence run at most once for each AtomicBoolean.
                if (active.compareAndSet(false, true)) {
                    // The closeout releases the QSO transmitter's hold on the coordinator.
                    tracker.begin("QSO TX", transmitter.session.ownerId);
                    long closeoutId = this.dialHz;
                    try {
                        // A negative closeout id skips the manual closeout. The release steps
                        // still run in order: reservation, lease fallback, then TX owner.
                        if (closeoutId >= 0L) {
                            // As after a keyed final 73: once the closeout is credited its draft
                            // leaves the coordinator's slot.
                            QsoTransmitter.runStep(tracker, "manual closeout", () -> {
                                if (transmitter.qsoWorkflow.finishCloseout(closeoutId)) {
                                    transmitter.session.clearCloseout();
                                }
                            });
                        }
                        QsoTransmitter.runStep(tracker, "reservation release", new ReleaseTask(transmitter, releaseToken, 2));
                        QsoTransmitter.runStep(tracker, "lease fallback", new ReleaseTask(transmitter, releaseToken, 3));
                        QsoTransmitter.runStep(tracker, "TX owner release", new OwnerReleaseTask(transmitter, log, 1));
                    } finally {
                        // Always reached, so the tracker is finished even if a step throws.
                        tracker.finish(false);
                    }
                }
            }
        }
    }

    public TaskRunner(BackgroundWriter backgroundWriter, String grid, String session, long currentTime, FtMode mode, List activeSessions) {
        this.mode = 1;
        this.owner = backgroundWriter;
        this.state = grid;
        this.detail = session;
        this.dialHz = currentTime;
        this.src = mode;
        this.extra = activeSessions;
    }

    public TaskRunner(QsoTransmitter qsoTransmitter, AtomicBoolean active, RfPowerAdjuster state, DiagnosticLog token, long closeoutId, ReleaseToken releaseToken) {
        this.mode = 2;
        this.owner = qsoTransmitter;
        this.src = active;
        this.state = state;
        this.detail = token;
        this.dialHz = closeoutId;
        this.extra = releaseToken;
    }

    /**
     * Mode 3: owner is the background executor, src the executor that posts to the main thread and
     * state the failure log.
     */
    public TaskRunner(Executor background, Executor mainThread, Consumer<String> failureLog) {
        this.mode = 3;
        this.owner = background;
        this.src = mainThread;
        this.state = failureLog;
        this.detail = null;
        this.extra = null;
        this.dialHz = 0L;
    }

    /**
     * Runs the named background task (an export, a log restore or clear) on the background executor.
     * False when it could not be scheduled; the message is logged then.
     */
    public boolean post(Runnable task, String message) {
        return handOff((Executor) this.owner, task, message);
    }

    /** Hands task to executor; false, with the message logged, when it refuses it. */
    private boolean handOff(Executor executor, Runnable task, String message) {
        try {
            executor.execute(task);
            return true;
        } catch (RuntimeException e) {
            logFailure(message, e);
            return false;
        }
    }

    /**
     * Runs work on the background executor. A failure to schedule it, or one thrown by it, is
     * logged under name and handed to onError when there is one.
     */
    public void submit(String name, Runnable work, Consumer onError) {
        Runnable guarded = () -> {
            try {
                work.run();
            } catch (RuntimeException | LinkageError e) {
                reportError(name, e, onError);
            }
        };
        try {
            ((Executor) this.owner).execute(guarded);
        } catch (RuntimeException e) {
            reportError(name, e, onError);
        }
    }

    /**
     * Runs work on the background executor and posts its result to onResult on the main thread.
     * A failure goes to onError on the main thread instead, and to the log.
     */
    public void submit(String name, Callable work, Consumer onResult, Consumer onError) {
        Runnable background = () -> {
            Object result;
            try {
                result = work.call();
            } catch (Exception | LinkageError e) {
                logFailure(name, e);
                if (onError != null) {
                    handOff((Executor) this.src, () -> onError.accept(e), name);
                }
                return;
            }
            if (onResult != null) {
                handOff((Executor) this.src, () -> onResult.accept(result), name);
            }
        };
        try {
            ((Executor) this.owner).execute(background);
        } catch (RuntimeException e) {
            reportError(name, e, onError);
        }
    }

    private void reportError(String name, Throwable error, Consumer onError) {
        logFailure(name, error);
        if (onError != null) {
            onError.accept(error);
        }
    }

    /** Logging is best effort: a failing log is ignored. */
    private void logFailure(String name, Throwable error) {
        try {
            ((Consumer<String>) this.state).accept("Task " + name + " failed: " + error);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
