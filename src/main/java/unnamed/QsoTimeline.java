/*
 * Bundles how one QSO attempt went into an immutable value, and the constructor fills in defaults
 * for a missing outcome, activity kind, strings, JSON and lists. The static of builds one from a
 * session's controller snapshot: its history lines become ActivityEvent objects tagged with the
 * transaction id, and the snapshot's fields go to the constructor in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How one QSO attempt went: its stage and outcome, who called whom, the activity it ran under,
 * its events and, once logged, the record.
 */
public final class QsoTimeline {
    public final FtMode stage;
    public final ProgressState2 outcome;
    public final CallDirection direction;
    public final long frequencyHz;
    public final ActivityKind activityKind;
    public final String activitySessionId;
    public final String activityReference;
    public final boolean includePotaReferenceInComment;
    public final long activityStartedAtMillis;
    public final long startedAtMillis;
    public final long updatedAtMillis;
    public final String detailJson;
    public final boolean completed;
    public final QsoRecord2 record;
    public final List references;
    public final List events;

    public QsoTimeline(FtMode stage, ProgressState2 outcome, CallDirection direction,
            long frequencyHz, ActivityKind activityKind, String activitySessionId,
            String activityReference, boolean includePotaReferenceInComment,
            long activityStartedAtMillis, long startedAtMillis, long updatedAtMillis,
            String detailJson, QsoRecord2 record, List references, List events) {
        this.stage = stage;
        // A null outcome means the attempt is still running. completed below is read from this
        // defaulted value, so a null outcome gives completed false.
        this.outcome = outcome == null ? ProgressState2.IN_PROGRESS : outcome;
        this.direction = direction;
        this.frequencyHz = frequencyHz;
        // A missing kind is taken as a normal activity, not a program activation.
        this.activityKind = activityKind == null ? ActivityKind.NORMAL : activityKind;
        this.activitySessionId = activitySessionId == null ? "" : activitySessionId;
        this.activityReference = activityReference == null ? "" : activityReference;
        this.includePotaReferenceInComment = includePotaReferenceInComment;
        this.activityStartedAtMillis = activityStartedAtMillis;
        this.startedAtMillis = startedAtMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.detailJson = detailJson == null ? "{}" : detailJson;
        this.completed = this.outcome == ProgressState2.COMPLETED;
        this.record = record;
        // Null lists become the shared empty list, which cannot be added to.
        this.references = references == null ? Collections.emptyList() : references;
        this.events = events == null ? Collections.emptyList() : events;
    }

    /**
     * The timeline of one transaction from the snapshot of its session: the session's history
     * lines become the transaction's events, each under its channel (RX, TX, CONTEXT or LOG).
     */
    public static QsoTimeline of(String transactionId, QsoControllerState state) {
        // Events are collected in history order, so the timeline keeps the session's own order of
        // lines.
        ArrayList events = new ArrayList();
        for (Object item : state.history) {
            // Each history item must be a SpotRecord5, and any other type throws
            // ClassCastException. Null items are skipped below.
            SpotRecord5 line = (SpotRecord5) item;
            if (line != null) {
                // The event id is 0 here. The line's kind constant name (RX, TX, CONTEXT or LOG)
                // becomes its channel, and the line's timestamp and text are kept.
                events.add(new ActivityEvent(0L, line.timestamp, transactionId, line.kind.name(), line.text));
            }
        }
        // The snapshot's fields fill the constructor by position: for example, state.report
        // becomes the record and state.steps the references.
        return new QsoTimeline(state.controller, state.phaseInfo, state.session, state.startedAt,
                state.slot, state.callsign, state.grid, state.active, state.timeoutMillis,
                state.lastUpdate, state.retryDeadline, state.json, state.report, state.steps, events);
    }
}
