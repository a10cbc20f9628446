/*
 * Attaches a transmit trace's outcome and timing lines to the matching QSO session in the
 * activity's queue, then hands the outcome to the logbook manager as background work. The queue
 * search runs while holding the queue's monitor. The logbook task is queued after the lock is
 * released and is told whether the in-queue update happened.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

public final class QsoRecordUpdater implements Accessor {
    public final TxTrace trace;
    public final long traceTime;
    public final MainActivityBridge bridge;
    public final String call;
    public final FtMode mode;
    public final String sessionId;
    public final long contextTime;

    public QsoRecordUpdater(final TxTrace trace, final long traceTime, final MainActivityBridge bridge, final String call, final FtMode mode, final String sessionId, final long contextTime) {
        this.trace = trace;
        this.traceTime = traceTime;
        this.bridge = bridge;
        this.call = call;
        this.mode = mode;
        this.sessionId = sessionId;
        this.contextTime = contextTime;
    }

    @Override
    public final String execute() {
        final TxTrace trace = this.trace;
        final long traceTime = this.traceTime;
        final MainActivityBridge bridge = this.bridge;
        final String call = this.call;
        final FtMode mode = this.mode;
        final String sessionId = this.sessionId;
        final long contextTime = this.contextTime;
        final String outcomeLine = trace.toOutcomeLine(traceTime);
        final QsoQueueManager queue = bridge.activity.qsoQueue;
        boolean updated;
        synchronized (queue) {
            updated = false;
            // The search runs only for a QSO-sourced trace whose mode equals the given mode, with
            // a non-empty session id and a positive context time. Otherwise updated stays false
            // and only the logbook task receives the outcome.
            if (mode != null && !sessionId.isEmpty() && trace.source == Owner2.QSO && trace.mode == mode && contextTime > 0L) {
                // Index -1 looks up the entry stored without a band.
                search:
                for (int i = -1; i < Band.values().length; ++i) {
                    final Band band = (i < 0) ? null : Band.values()[i];
                    final RadioQso radioQso = (RadioQso) queue.entriesByKey.get(QsoQueueManager.buildKey(mode, band, call));
                    if (radioQso != null) {
                        final Iterator iterator = Collections.unmodifiableList(radioQso.transmissions).iterator();
                        while (iterator.hasNext()) {
                            final QsoSession2 session = (QsoSession2) iterator.next();
                            // The labelled break stops at the first session with this id across
                            // all band keys, so at most one session gets the context lines and one
                            // remote sync.
                            if (sessionId.equals(session.id)) {
                                session.addContext(contextTime, trace.toOutcomeLine(traceTime));
                                session.addContext(contextTime, trace.toTimingLine(traceTime));
                                queue.syncRemote(contextTime);
                                updated = true;
                                break search;
                            }
                        }
                    }
                }
            }
        }
        final LogbookManager logbookManager = bridge.activity.logbookManager;
        if (logbookManager != null) {
            // The logbook task gets the outcome line built before the lock and the updated flag.
            // When there is no logbook manager, nothing is logged.
            logbookManager.runInBackground(new TxOutcomeLogTask(logbookManager, sessionId, contextTime, outcomeLine, trace, traceTime, updated, bridge));
        }
        return null;
    }
}
