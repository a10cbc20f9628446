/*
 * Keeps the event history and the saved QSO controller state for one exchange with a remote
 * station, so the exchange can be paused and resumed. Each event recorded by this class passes
 * through addEvent, which drops empty text and immediate duplicates and caps the log at 96
 * entries. checkpoint and suspend switch status between IN_PROGRESS and SUSPENDED but leave
 * COMPLETED alone, while restoreInto recomputes status from the controller phase. While the
 * exchange is suspended, directed exchange decodes are replayed into a temporary controller so the
 * saved snapshot keeps advancing. The resumable checks decide whether that snapshot may be handed
 * back to a live controller.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Suspended/resumable exchange context for one remote station.
 */
final class StationTransaction {
    enum Status {
        IN_PROGRESS,
        SUSPENDED,
        COMPLETED;
    }

    enum Direction {
        RX,
        TX,
        CONTEXT,
        LOG;
    }

    /**
     * Six hours: a suspended exchange last updated longer ago than this is refused by the
     * selection and target checks.
     */
    static final long MAX_RESUME_AGE_MILLIS = 6L * 60L * 60_000L;

    static final class Event {
        final long timestampMillis;
        final Direction direction;
        final String text;

        Event(long timestampMillis, Direction direction, String text) {
            this.timestampMillis = timestampMillis;
            // A null direction becomes CONTEXT, and the text is normalized by clean so that
            // duplicate detection compares normalized strings.
            this.direction = direction == null ? Direction.CONTEXT : direction;
            this.text = clean(text);
        }
    }

    final OperatingMode sourceRole;
    final DigitalMode mode;
    final long frequencyHz;
    final ActivityKind activityKind;
    final String activitySessionId;
    final String activityReference;
    final long startedMillis;

    private final ArrayList<Event> events = new ArrayList<>();
    /**
     * Keys of inbound decodes already applied while suspended, kept in insertion order so the
     * oldest can be evicted; this stops the same decode advancing the saved state twice.
     */
    private final LinkedHashSet<String> observedSuspendedInbound =
            new LinkedHashSet<>();
    private Status status = Status.IN_PROGRESS;
    private long updatedMillis;
    private long completedMillis;
    private QsoController.StateSnapshot controllerState;
    private QsoLogEntry completedQso;

    StationTransaction(OperatingMode sourceRole, DigitalMode mode,
                       long frequencyHz, ActivitySession activity,
                       long startedMillis,
                       QsoController.StateSnapshot controllerState) {
        // A null role, mode or activity falls back to HUNTER, FT8 or the normal session, so
        // sourceRole and mode are never null.
        this.sourceRole = sourceRole == null ? OperatingMode.HUNTER : sourceRole;
        this.mode = mode == null ? DigitalMode.FT8 : mode;
        this.frequencyHz = frequencyHz;
        ActivitySession context = activity == null
                ? ActivitySession.normal() : activity;
        activityKind = context.kind;
        activitySessionId = context.id;
        activityReference = context.reference;
        // Negative start times are clamped to zero; updatedMillis starts there and only moves
        // forward through Math.max.
        this.startedMillis = Math.max(0L, startedMillis);
        updatedMillis = this.startedMillis;
        this.controllerState = controllerState;
    }

    void recordReceived(DecodedSpot spot) {
        if (spot == null) return;
        // Only directed messages of a recognised exchange type, arriving while suspended with a
        // saved state, may advance the stored controller state.
        boolean advanceSuspended =
                status == Status.SUSPENDED && controllerState != null
                        && directedExchangeMessage(spot);
        if (advanceSuspended) {
            String key = pendingKey(spot);
            // A decode already seen, with the same timestamp and normalized text, returns before
            // logging, so repeats neither add events nor replay the controller.
            if (!observedSuspendedInbound.add(key)) return;
            // Bounds the set at 96 by evicting the oldest insertion: once a 97th key is added, the
            // first key is removed.
            if (observedSuspendedInbound.size() > 96) {
                observedSuspendedInbound.remove(
                        observedSuspendedInbound.iterator().next());
            }
        }
        addEvent(new Event(spot.timestampMillis, Direction.RX, spot.message));
        // Out-of-order spots never move updatedMillis backwards.
        updatedMillis = Math.max(updatedMillis, spot.timestampMillis);
        if (advanceSuspended) {
            // A throwaway controller replays the single decode against the saved state; only its
            // new snapshot is kept.
            QsoController preview = new QsoController();
            preview.restore(controllerState);
            QsoPhase before = preview.phase();
            preview.observe(new DecodeWindow(
                    spot.mode, spot.timestampMillis,
                    "inactive-station-progress",
                    Collections.singletonList(spot)));
            controllerState = preview.snapshot();
            // A context event is logged only when the decode changed the phase.
            if (preview.phase() != before) {
                addEvent(new Event(spot.timestampMillis, Direction.CONTEXT,
                        "Inactive QSO advanced to " + preview.phase().label));
            }
        }
    }

    void recordTransmitted(String message, long timestampMillis) {
        addEvent(new Event(timestampMillis, Direction.TX, message));
        updatedMillis = Math.max(updatedMillis, timestampMillis);
    }

    void recordContext(String context, long timestampMillis) {
        addEvent(new Event(timestampMillis, Direction.CONTEXT, context));
        updatedMillis = Math.max(updatedMillis, timestampMillis);
    }

    /**
     * A null snapshot keeps the previous controller state.
     */
    void checkpoint(QsoController.StateSnapshot snapshot, long timestampMillis) {
        if (snapshot != null) controllerState = snapshot;
        updatedMillis = Math.max(updatedMillis, timestampMillis);
        if (status != Status.COMPLETED) status = Status.IN_PROGRESS;
    }

    /**
     * Like checkpoint, but marks the exchange SUSPENDED, which is what enables inbound replay and
     * resumption.
     */
    void suspend(QsoController.StateSnapshot snapshot, long timestampMillis) {
        if (snapshot != null) controllerState = snapshot;
        updatedMillis = Math.max(updatedMillis, timestampMillis);
        if (status != Status.COMPLETED) status = Status.SUSPENDED;
    }

    /**
     * Re-snapshots from the live controller after restoring, so the stored state matches what the
     * controller holds; status becomes COMPLETED only if the restored phase is COMPLETE, and
     * otherwise IN_PROGRESS even if it was COMPLETED before.
     */
    void restoreInto(QsoController controller) {
        if (controller == null || controllerState == null) return;
        controller.restore(controllerState);
        controllerState = controller.snapshot();
        status = controller.phase() == QsoPhase.COMPLETE
                ? Status.COMPLETED : Status.IN_PROGRESS;
    }

    void complete(QsoLogEntry entry, QsoController.StateSnapshot snapshot,
                  long timestampMillis) {
        if (snapshot != null) controllerState = snapshot;
        completedQso = entry;
        // Completion time is the later of the call time and the logged QSO end: a call at 1000
        // with qsoEndMillis 1500 gives 1500.
        completedMillis = Math.max(timestampMillis,
                entry == null ? 0L : entry.qsoEndMillis);
        updatedMillis = Math.max(updatedMillis, completedMillis);
        status = Status.COMPLETED;
        addEvent(new Event(completedMillis, Direction.LOG,
                entry == null ? "QSO complete"
                        : "QSO logged " + entry.rstSent + "/" + entry.rstReceived));
        // Deduplication keys only matter while suspended, so completion discards them.
        observedSuspendedInbound.clear();
    }

    /**
     * Requires SUSPENDED status, a saved state, a matching mode (a null active mode matches any
     * mode) and a snapshot holding the fields its phase needs.
     */
    boolean resumable(DigitalMode activeMode) {
        return status == Status.SUSPENDED && controllerState != null
                && (activeMode == null || mode == activeMode)
                && structurallyComplete(controllerState);
    }

    boolean resumableForSelection(DigitalMode activeMode,
                                  StationRecord selected, long nowMillis) {
        if (!resumable(activeMode) || selected == null) return false;
        // The selected callsign is normalized by clean, while the saved target callsign is
        // compared as stored.
        if (!clean(selected.callsign).equals(controllerState.targetCallsign)) return false;
        // The transaction's last update must fall within MAX_RESUME_AGE_MILLIS of nowMillis; if
        // nowMillis is earlier than the update, the age counts as zero.
        return selected.isDirectedToMe()
                && selected.hasQsoExchangeEvidence()
                && Math.max(0L, nowMillis - updatedMillis) <= MAX_RESUME_AGE_MILLIS;
    }

    /**
     * Applies the same rules as resumableForSelection, but reads the flags directly from a
     * QsoTarget.
     */
    boolean resumableForTarget(DigitalMode activeMode,
                               QsoTarget selected, long nowMillis) {
        if (!resumable(activeMode) || selected == null) return false;
        if (!clean(selected.callsign).equals(controllerState.targetCallsign)) return false;
        return selected.directedToMe && selected.exchangeEvidence
                && Math.max(0L, nowMillis - updatedMillis) <= MAX_RESUME_AGE_MILLIS;
    }

    Status status() { return status; }
    long updatedMillis() { return updatedMillis; }
    long completedMillis() { return completedMillis; }
    QsoLogEntry completedQso() { return completedQso; }
    QsoController.StateSnapshot controllerState() { return controllerState; }
    List<Event> events() { return Collections.unmodifiableList(events); }

    private void addEvent(Event event) {
        // Empty normalized text is dropped, and an event matching the last one in time, direction
        // and text is ignored; repeats that are not adjacent are kept.
        if (event.text.isEmpty()) return;
        if (!events.isEmpty()) {
            Event last = events.get(events.size() - 1);
            if (last.timestampMillis == event.timestampMillis
                    && last.direction == event.direction
                    && last.text.equals(event.text)) return;
        }
        events.add(event);
        // Keeps at most 96 events by dropping the oldest.
        if (events.size() > 96) events.remove(0);
    }

    private static boolean directedExchangeMessage(DecodedSpot spot) {
        return spot != null && spot.kind == SpotKind.DIRECTED
                && spot.messageType() != FtxMessageType.OTHER;
    }

    private static boolean structurallyComplete(
            QsoController.StateSnapshot snapshot) {
        // A snapshot in IDLE, or one missing either callsign or the target receive slot, is never
        // resumable.
        if (snapshot == null || snapshot.phase == QsoPhase.IDLE
                || snapshot.myCallsign.isEmpty()
                || snapshot.targetCallsign.isEmpty()
                || snapshot.targetReceiveSlot == null)
            return false;
        // Each phase needs the data its next step uses: READY_TO_CALL needs my grid, the report
        // phases need the received report, and the awaiting phases need a retry message saved for
        // that same phase; any other phase passes.
        switch (snapshot.phase) {
            case READY_TO_CALL:
                return !snapshot.myGrid.isEmpty();
            case READY_TO_SEND_REPORT:
            case READY_TO_SEND_R_REPORT:
                return !snapshot.receivedReport.isEmpty();
            case AWAITING_REPORT:
            case AWAITING_R_REPORT:
            case AWAITING_FINAL:
                return !snapshot.retryMessage.isEmpty()
                        && snapshot.retryAwaitingPhase == snapshot.phase;
            default:
                return true;
        }
    }

    private static String pendingKey(DecodedSpot spot) {
        // The key combines timestamp and normalized message: 15000 and " ab  cd " give "15000|AB
        // CD".
        return spot.timestampMillis + "|" + clean(spot.message);
    }

    private static String clean(String value) {
        // Null becomes empty; otherwise the text is trimmed, runs of whitespace collapse to one
        // space, and it is upper-cased with Locale.US so the result does not depend on the device
        // locale.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ")
                .toUpperCase(Locale.US);
    }
}
