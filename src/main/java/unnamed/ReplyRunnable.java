/*
 * Runs one of three deferred jobs chosen by kind. The constructors store their arguments in five
 * shared slots (owner, subject, request, count, extra), and run casts them back according to kind.
 * Kind 0 collects audio windows for a mode and posts either a result task or an error task to the
 * activity's dispatcher. Kind 1 calls the LotW range import again with the attempt number raised
 * by one. Kind 2 logs a CQ auto-start line carrying a priority label worked out from the QSO queue
 * and the time left before the slot boundary.
 */
package unnamed;

import android.app.AlertDialog;

import app.belleto.app.MainActivity;

import java.util.List;

public final class ReplyRunnable implements Runnable {
    /**
     * Selects the branch in run; the constructors set only 0, 1 or 2, and any value other than 0
     * or 1 goes to the CQ logging branch.
     */
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object request;
    public final int count;
    public final Object extra;

    /**
     * Kind 0: window analysis for the given mode and source. Here count holds the TX offset.
     */
    public ReplyRunnable(AudioSlotFinder owner, AlertDialog dialog, FtMode mode, int txOffset, RxParityMode source) {
        this.kind = 0;
        this.owner = owner;
        this.subject = dialog;
        this.request = mode;
        this.count = txOffset;
        this.extra = source;
    }

    /**
     * Kind 2, handled by the default branch. The field order differs from the other constructors:
     * source goes to subject, candidate to request, and attempts to count.
     */
    public ReplyRunnable(QsoActionPanel owner, String source, int attempts, CqMessage candidate, BoundedQueue snapshot) {
        this.kind = 2;
        this.owner = owner;
        this.subject = source;
        this.count = attempts;
        this.request = candidate;
        this.extra = snapshot;
    }

    /**
     * Kind 1: count holds the attempt number of the import that is being retried.
     */
    public ReplyRunnable(QsoSyncManager owner, SessionEntry request, List records, ImportCounts counts, int attempt) {
        this.kind = 1;
        this.owner = owner;
        this.subject = request;
        this.request = records;
        this.extra = counts;
        this.count = attempt;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AudioSlotFinder audioSlotFinder = (AudioSlotFinder) this.owner;
                AlertDialog alertDialog = (AlertDialog) this.subject;
                FtMode mode = (FtMode) this.request;
                int txOffset = this.count;
                RxParityMode source = (RxParityMode) this.extra;
                MainActivity mainActivity = audioSlotFinder.host.activity;
                SpotTracker spotTracker = audioSlotFinder.analyzer;
                // Either outcome is handed to the dispatcher rather than shown here. A
                // RuntimeException or LinkageError from the analysis becomes a CheckTask carrying
                // the error, so the dialog hears back in both cases; other throwables leave run.
                try {
                    List windows = spotTracker.windowAnalyzer.collectWindows(mode, txOffset, source);
                    // Carries the progress text, the window description and the windows
                    // themselves, so the posted task needs no further analysis calls.
                    DispatchRunnable taskPost = new DispatchRunnable(
                        audioSlotFinder,
                        alertDialog,
                        mode,
                        source,
                        spotTracker.describeProgress(mode, source),
                        spotTracker.windowAnalyzer.describeWindows(mode, windows),
                        windows,
                        1
                    );
                    ((ActivityBinding) mainActivity.services.dispatcher).post(taskPost);
                    return;
                } catch (RuntimeException | LinkageError error) {
                    CheckTask taskPost = new CheckTask(audioSlotFinder, alertDialog, mode, source, error, 1);
                    ((ActivityBinding) mainActivity.services.dispatcher).post(taskPost);
                    return;
                }
            case 1:
                QsoSyncManager qsoSyncManager = (QsoSyncManager) this.owner;
                // Passes count + 1, so a runnable built with attempt 2 calls the import with
                // attempt 3.
                qsoSyncManager.importLotwRanges((SessionEntry) this.subject, (List) this.request, (ImportCounts) this.extra, this.count + 1);
                return;
            default:
                QsoActionPanel qsoActionPanel = (QsoActionPanel) this.owner;
                String sourceLabel = (String) this.subject;
                int attempts = this.count;
                CqMessage cqMessage = (CqMessage) this.request;
                BoundedQueue boundedQueue = (BoundedQueue) this.extra;
                MainActivityBridge mainActivityBridge = (MainActivityBridge) qsoActionPanel.host;
                // Only the fixed prefix is built here; the priority label and the remaining time
                // are appended once the decision below is made.
                StringBuilder stringBuilder = new StringBuilder("CQ response auto-start executing: source=").append(sourceLabel).append(" attempts=").append(attempts).append(" target=").append(cqMessage.target).append(" priority=");
                ServiceBundle2 decider = (ServiceBundle2) qsoActionPanel.context;
                QsoQueueManager qsoQueueManager = decider.queue;
                String ownCall = decider.session.getCallSign();
                String priority;
                // Holds the queue's monitor for the whole decision so the entry cannot change
                // between checks; the nested block on the same queue is reentrant and does not
                // deadlock.
                synchronized (qsoQueueManager) {
                    RadioQso entry = qsoQueueManager.findEntryByCall(cqMessage.target);
                    if (entry == null) {
                        // With no queued entry for the target, the label is the CQ text, or "-"
                        // when that text is empty.
                        priority = cqMessage.text.isEmpty() ? "-" : cqMessage.text;
                    } else {
                        String callsign = entry.callsign;
                        FtMode ftMode = entry.ftMode;
                        boolean lateReply;
                        synchronized (qsoQueueManager) {
                            RadioQso summary = qsoQueueManager.getOrCreateEntry(ftMode, qsoQueueManager.mode, callsign, false);
                            QsoSession2 activeTransmission = summary == null ? null : summary.activeTransmission();
                            // A late reply means the target's summary has an active transmission
                            // that is still awaiting a message in the entry's mode.
                            lateReply = activeTransmission != null && activeTransmission.isAwaitingMessage(ftMode);
                        }
                        if (lateReply) {
                            priority = "LATE REPLY";
                        } else {
                            // The checks run in a fixed order and the first match wins: late
                            // reply, then CLOSEOUT, STANDBY, BEST, RR73, R-RPT, REPORT and ANSWER,
                            // and finally the entry's mode label.
                            if (qsoQueueManager.isPriority(entry.callsign)) {
                                priority = "CLOSEOUT";
                            } else {
                                // Staleness is judged against the queue's effectiveNow and not
                                // against the system clock.
                                long effectiveNow = qsoQueueManager.effectiveNow();
                                if (OperatorUtils.isStaleRecord(entry, effectiveNow)) {
                                    priority = "STANDBY";
                                } else {
                                    RadioQso ownEntry = qsoQueueManager.findEntryByCall(ownCall);
                                    // BEST only when the entry found for the station's own call
                                    // has the same callsign as the target's entry.
                                    if (ownEntry != null && ownEntry.callsign.equals(entry.callsign)) {
                                        priority = "BEST";
                                    } else if (entry.mode.isReport()) {
                                        priority = "RR73";
                                    } else {
                                        MessageType messageType = entry.mode;
                                        if (messageType == MessageType.SIGNAL_REPORT) {
                                            priority = "R-RPT";
                                        } else if (messageType.isDirected()) {
                                            priority = "REPORT";
                                        } else if (entry.hasNewestTime()) {
                                            priority = "ANSWER";
                                        } else {
                                            // The last fallback; a null mode label is logged as
                                            // "-".
                                            priority = entry.modeLabel;
                                            if (priority == null) {
                                                priority = "-";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // remainingToPtt is the slot boundary (limit) minus the app clock's now; it goes
                // negative once the boundary has passed.
                stringBuilder.append(priority).append(" remainingToPtt=").append(boundedQueue.limit - ((ActivityBinding) mainActivityBridge.activity.services.dispatcher).nowMillis()).append("ms");
                // For example, limit 15000 with now 14200 gives remainingToPtt=800ms, and now
                // 15300 gives -300ms; the finished line goes to the bridge's logByKind.
                mainActivityBridge.logByKind(stringBuilder.toString());
                return;
        }
    }
}
