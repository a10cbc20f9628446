/*
 * Immutable display row for one station's QSO state, built either from a live StationTransaction
 * or from a completed log entry, and read by QsoStateFormatter. The private constructor normalizes
 * every input, so both factories yield rows with the same guarantees.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class QsoStateRow {
    final String callsign;
    final StationTransaction.Status status;
    final OperatingMode sourceRole;
    final DigitalMode mode;
    final long frequencyHz;
    final ActivityKind activityKind;
    final String activityReference;
    final long startedMillis;
    final long updatedMillis;
    final QsoPhase phase;
    final QsoLogEntry completedQso;
    final List<StationTransaction.Event> events;

    /**
     * Nulls default to status COMPLETED, mode FT8, activity NORMAL and empty strings. A negative
     * start is clamped to 0, and the update time never precedes the start: started 5000 with
     * updated 3000 stores 5000. sourceRole, phase and completedQso may stay null, which the
     * formatter uses to omit those parts. Events are copied into an unmodifiable list.
     */
    private QsoStateRow(String callsign,
                        StationTransaction.Status status,
                        OperatingMode sourceRole,
                        DigitalMode mode,
                        long frequencyHz,
                        ActivityKind activityKind,
                        String activityReference,
                        long startedMillis,
                        long updatedMillis,
                        QsoPhase phase,
                        QsoLogEntry completedQso,
                        List<StationTransaction.Event> events) {
        this.callsign = callsign == null ? "" : callsign;
        this.status = status == null
                ? StationTransaction.Status.COMPLETED : status;
        this.sourceRole = sourceRole;
        this.mode = mode == null ? DigitalMode.FT8 : mode;
        this.frequencyHz = frequencyHz;
        this.activityKind = activityKind == null
                ? ActivityKind.NORMAL : activityKind;
        this.activityReference = activityReference == null
                ? "" : activityReference;
        this.startedMillis = Math.max(0L, startedMillis);
        this.updatedMillis = Math.max(this.startedMillis, updatedMillis);
        this.phase = phase;
        this.completedQso = completedQso;
        this.events = Collections.unmodifiableList(events == null
                ? Collections.emptyList() : new ArrayList<>(events));
    }

    /**
     * The row's callsign is the given key, not a field of the transaction. The phase is null when
     * the transaction has no controller state.
     */
    static QsoStateRow fromTransaction(String key, StationTransaction transaction) {
        QsoController.StateSnapshot state = transaction.controllerState();
        return new QsoStateRow(key,
                transaction.status(),
                transaction.sourceRole,
                transaction.mode,
                transaction.frequencyHz,
                transaction.activityKind,
                transaction.activityReference,
                transaction.startedMillis,
                transaction.updatedMillis(),
                state == null ? null : state.phase,
                transaction.completedQso(),
                transaction.events());
    }

    /**
     * Log rows are always COMPLETED with phase COMPLETE, no source role and no events. Start and
     * update times come from the QSO start and end. entry must be non-null, since its fields are
     * read directly.
     */
    static QsoStateRow fromLog(QsoLogEntry entry) {
        return new QsoStateRow(entry.callsign,
                StationTransaction.Status.COMPLETED,
                null,
                entry.mode,
                entry.frequencyHz,
                entry.activityKind,
                entry.myActivityReference,
                entry.qsoStartMillis,
                entry.qsoEndMillis,
                QsoPhase.COMPLETE,
                entry,
                Collections.emptyList());
    }
}
