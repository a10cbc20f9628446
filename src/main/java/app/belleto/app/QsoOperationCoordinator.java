/*
 * Ties together a QSO workflow, a transmit orchestrator and a station book. It reads their state
 * into immutable Snapshot and CompletionObservation values, hands a selected station over once
 * auto-CQ has released the transmitter, and tears down a live operation. A caller first calls
 * deferUntilAutoCqStops, then polls pollDeferredHandoff with rising attempt numbers until the
 * result is something other than WAITING. cleanupWaitExhausted and cleanupRetryDelayMillis give
 * callers a retry schedule bounded by CLEANUP_MAX_ATTEMPTS. The class keeps no mutable state of
 * its own; all state lives in the three collaborators.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class QsoOperationCoordinator {
    /**
     * Bound on cleanup retries. If attempts count from 0, attempts 0 to 39 wait 50 ms and 40 to 79
     * wait 250 ms, about 12 seconds in total (40 × 50 + 40 × 250 ms).
     */
    static final int CLEANUP_MAX_ATTEMPTS = 80;

    /**
     * Point-in-time copy of transmit and workflow state. Null strings become empty and a null
     * phase becomes IDLE, but targetReceiveSlot may stay null.
     */
    static final class Snapshot {
        final boolean transmitBusy;
        final boolean transmitHeld;
        final boolean autoCqRunning;
        final boolean rearmRequested;
        final boolean activeTransmitWork;
        final String targetCallsign;
        final QsoPhase phase;
        final SlotParity targetReceiveSlot;
        final String nextMessage;
        final String armedTarget;
        final String armedMessage;
        final String expectedReceive;
        final int retrySent;
        final boolean canSkipCurrentStep;
        final List<QsoController.ExchangeItem> exchangeItems;

        Snapshot(boolean transmitBusy,
                 boolean transmitHeld,
                 boolean autoCqRunning,
                 boolean rearmRequested,
                 boolean activeTransmitWork,
                 String targetCallsign,
                 QsoPhase phase,
                 SlotParity targetReceiveSlot,
                 String nextMessage,
                 String armedTarget,
                 String armedMessage,
                 String expectedReceive,
                 int retrySent,
                 boolean canSkipCurrentStep,
                 List<QsoController.ExchangeItem> exchangeItems) {
            this.transmitBusy = transmitBusy;
            this.transmitHeld = transmitHeld;
            this.autoCqRunning = autoCqRunning;
            this.rearmRequested = rearmRequested;
            this.activeTransmitWork = activeTransmitWork;
            this.targetCallsign = nonNull(targetCallsign);
            this.phase = phase == null ? QsoPhase.IDLE : phase;
            this.targetReceiveSlot = targetReceiveSlot;
            this.nextMessage = nonNull(nextMessage);
            this.armedTarget = nonNull(armedTarget);
            this.armedMessage = nonNull(armedMessage);
            this.expectedReceive = nonNull(expectedReceive);
            this.retrySent = retrySent;
            this.canSkipCurrentStep = canSkipCurrentStep;
            // A null or empty list maps to the shared empty list. Any other list is copied before
            // wrapping, so later changes to the caller's list do not show through.
            this.exchangeItems = exchangeItems == null || exchangeItems.isEmpty()
                    ? Collections.<QsoController.ExchangeItem>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(exchangeItems));
        }

        private static String nonNull(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * Result of checking whether the current exchange has finished; a null callsign is stored as
     * empty.
     */
    static final class CompletionObservation {
        final String callsign;
        final boolean courtesySkipped;
        final boolean durableCompletion;
        final boolean receivedRr73;

        CompletionObservation(String callsign,
                              boolean courtesySkipped,
                              boolean durableCompletion,
                              boolean receivedRr73) {
            this.callsign = callsign == null ? "" : callsign;
            this.courtesySkipped = courtesySkipped;
            this.durableCompletion = durableCompletion;
            this.receivedRr73 = receivedRr73;
        }
    }

    /**
     * Outcome of one deferred-handoff poll; target is non-null only when state is READY.
     */
    static final class Handoff {
        final HandoffState state;
        final QsoTarget target;
        final OperatingMode sourceMode;
        final boolean resetRetries;

        Handoff(HandoffState state,
                QsoTarget target,
                OperatingMode sourceMode,
                boolean resetRetries) {
            this.state = state;
            this.target = target;
            this.sourceMode = sourceMode;
            this.resetRetries = resetRetries;
        }
    }

    enum HandoffState {
        NONE,
        WAITING,
        READY,
        TIMED_OUT,
        TARGET_MISSING,
        ANOTHER_QSO_ACTIVE
    }

    private final QsoWorkflowCoordinator workflow;
    private final TransmitOrchestrator transmit;
    private final StationBook stations;

    QsoOperationCoordinator(QsoWorkflowCoordinator workflow,
                            TransmitOrchestrator transmit,
                            StationBook stations) {
        this.workflow = workflow;
        this.transmit = transmit;
        this.stations = stations;
    }

    /**
     * maxRetries is used only to compute the next message. The armed target and message are empty
     * when no draft is armed.
     */
    Snapshot snapshot(int maxRetries) {
        QsoDraft draft = transmit.armed();
        return new Snapshot(transmit.isBusy(),
                transmit.isHeld(),
                transmit.isAutoCqRunning(),
                transmit.rearmRequested(),
                hasActiveTransmitWork(),
                workflow.targetCallsign(),
                workflow.phase(),
                workflow.targetReceiveSlot(),
                workflow.nextMessage(maxRetries),
                draft == null ? "" : draft.target.callsign,
                draft == null ? "" : draft.message,
                workflow.expectedReceiveText(),
                workflow.retrySentCount(),
                workflow.canSkipCurrentStep(),
                workflow.exchangeItems());
    }

    /**
     * A running auto-CQ counts as active work even when the orchestrator reports none of its own.
     */
    boolean hasActiveTransmitWork() {
        return transmit.hasActiveWork() || transmit.isAutoCqRunning();
    }

    /**
     * The target callsign is read first, so the observation keeps the callsign as it was on entry.
     */
    CompletionObservation observeCompletion(ActivityKind fallbackActivityKind) {
        String previousCallsign = workflow.targetCallsign();
        // Because && short-circuits, completeWithoutCourtesy is called only in READY_TO_SEND_73
        // and only when the policy rules out a courtesy 73. Reordering these terms would invoke it
        // in other phases.
        boolean courtesySkipped = workflow.phase() == QsoPhase.READY_TO_SEND_73
                && !Rr73CompletionPolicy.shouldSendCourtesy73(fallbackActivityKind)
                && workflow.completeWithoutCourtesy();
        // completionPending is checked against the callsign captured on entry.
        boolean durable = workflow.completionPending(previousCallsign)
                && workflow.durableCompletionReached();
        return new CompletionObservation(previousCallsign,
                courtesySkipped,
                durable,
                workflow.receivedRr73());
    }

    boolean cleanupWaitExhausted(int attempt) {
        return attempt >= CLEANUP_MAX_ATTEMPTS;
    }

    long cleanupRetryDelayMillis(int attempt) {
        // With 80 attempts the split point is 40: attempt 39 waits 50 ms and attempt 40 waits 250
        // ms.
        return attempt < CLEANUP_MAX_ATTEMPTS / 2 ? 50L : 250L;
    }

    /**
     * Returns false for a null target, or when auto-CQ is neither running, nor has a live worker,
     * nor holds the TX reservation; the caller may then start the QSO directly. Otherwise the
     * selection is recorded before auto-CQ is asked to stop, so a later poll finds it.
     */
    boolean deferUntilAutoCqStops(QsoTarget target,
                                  OperatingMode sourceMode,
                                  boolean resetRetries) {
        if (target == null) return false;
        boolean cqOwnsTx = transmit.reservationSource() == TxReservation.Source.AUTO_CQ;
        if (!transmit.isAutoCqRunning() && !transmit.isAutoCqWorkerAlive() && !cqOwnsTx) {
            return false;
        }
        // Only the callsign, source mode and retry flag are kept; the target record itself is
        // looked up again at handoff.
        workflow.deferSelection(target.callsign, sourceMode, resetRetries);
        transmit.stopAutoCq("QSO selected: " + target.callsign, true);
        return true;
    }

    /**
     * Returns NONE when nothing is deferred. While auto-CQ still holds the transmitter it returns
     * WAITING, or TIMED_OUT once attempt reaches maximumAttempts; with a maximum of 10, attempt 9
     * gives WAITING and attempt 10 gives TIMED_OUT. The deferred selection is not cleared in any
     * of these cases.
     */
    Handoff pollDeferredHandoff(int attempt, int maximumAttempts) {
        QsoWorkflowCoordinator.DeferredSelection deferred = workflow.deferredSelection();
        if (deferred.callsign.isEmpty()) {
            return new Handoff(HandoffState.NONE,
                    null, deferred.sourceMode, deferred.resetRetries);
        }
        boolean cqOwnsTx = transmit.reservationSource() == TxReservation.Source.AUTO_CQ;
        // Any one of the three signals counts as auto-CQ still owning the transmitter, the same
        // test deferUntilAutoCqStops uses.
        if (transmit.isAutoCqRunning() || transmit.isAutoCqWorkerAlive() || cqOwnsTx) {
            return new Handoff(attempt >= maximumAttempts
                    ? HandoffState.TIMED_OUT : HandoffState.WAITING,
                    null, deferred.sourceMode, deferred.resetRetries);
        }
        // Cleared before the remaining checks, so ANOTHER_QSO_ACTIVE, TARGET_MISSING and READY
        // each consume the deferred selection.
        workflow.clearDeferredSelection();
        if (workflow.hasActiveQso()) {
            return new Handoff(HandoffState.ANOTHER_QSO_ACTIVE,
                    null, deferred.sourceMode, deferred.resetRetries);
        }
        // Looked up fresh at handoff time; a null result means the station book no longer has this
        // callsign.
        QsoTarget target = stations.qsoTarget(deferred.callsign);
        return new Handoff(target == null ? HandoffState.TARGET_MISSING
                : HandoffState.READY, target, deferred.sourceMode, deferred.resetRetries);
    }

    /**
     * Stops auto-CQ, cancels any rearm, drops armed and prepared transmissions and activator
     * state, then suspends the target if there is one. After that the session and the station
     * queue are cleared. suspend runs before clearSession, while the workflow still has the target
     * callsign it tests.
     */
    void clearLiveOperation(long timestampMillis, String reason) {
        transmit.stopAutoCq(reason, false);
        transmit.cancelRearm();
        transmit.clearArmed();
        workflow.clearActivatorResponse();
        workflow.clearActivatorCloseoutRetry();
        transmit.discardPrepared();
        // An empty callsign means there is no exchange to suspend.
        if (!workflow.targetCallsign().isEmpty()) {
            workflow.suspend(timestampMillis, reason);
        }
        workflow.clearSession();
        stations.clearQueue();
    }
}
