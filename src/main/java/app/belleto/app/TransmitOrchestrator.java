/*
 * Single entry point for transmit state. It forwards draft, arming, rearm, hold, auto-CQ,
 * reservation and post-TX receive calls to component instances it owns, and holds only the busy
 * flag itself. interactionLocked, hasActiveWork and canAutomaticallyStartQso combine busy with
 * reservation and session state read at call time. refreshPreparedBoundary replaces the prepared
 * draft when its start time moves. reset tears down every part in a fixed order.
 */
package app.belleto.app;

import java.util.Locale;

/**
 * The transmit-domain authority. It composes the QSO session, operator hold,
 * TX reservation, post-TX receive window, auto-CQ worker and PTT busy state,
 * and delegates automatic admission decisions to QsoAutoTransmitPolicy.
 */
final class TransmitOrchestrator {

    private final TransmitSessionCoordinator qsoSession = new TransmitSessionCoordinator();
    private final TxReservation reservation = new TxReservation();
    private final PostTxReceiveWindow postTxReceiveWindow = new PostTxReceiveWindow();
    private final ActivatorTxGate operatorGate = new ActivatorTxGate();
    private final AutoCqWorker autoCqWorker = new AutoCqWorker();
    /**
     * Set by markTransmitActive, which TransmitExecutionController.begin calls, and cleared by
     * markTransmitIdle or reset; it is volatile so that readers on other threads see changes
     * without locking.
     */
    private volatile boolean busy;

    QsoDraft prepared() {
        return qsoSession.prepared();
    }

    void prepare(QsoDraft draft) {
        qsoSession.prepare(draft);
    }

    void discardPrepared() {
        qsoSession.discardPrepared();
    }

    QsoDraft armed() {
        return qsoSession.armed();
    }

    QsoTransmitCancellation active() {
        return qsoSession.active();
    }

    void arm(QsoDraft draft, QsoTransmitCancellation cancellation) {
        qsoSession.arm(draft, cancellation);
    }

    void replaceArmed(QsoDraft draft) {
        qsoSession.replaceArmed(draft);
    }

    void clearArmed() {
        qsoSession.clearArmed();
    }

    boolean finish(QsoTransmitCancellation cancellation) {
        return qsoSession.finish(cancellation);
    }

    void requestRearm() {
        qsoSession.requestRearm();
    }

    void setRearmRequested(boolean requested) {
        qsoSession.setRearmRequested(requested);
    }

    void cancelRearm() {
        qsoSession.cancelRearm();
    }

    boolean rearmRequested() {
        return qsoSession.rearmRequested();
    }

    boolean consumeRearmRequest() {
        return qsoSession.consumeRearmRequest();
    }

    boolean authorize(boolean explicitOperatorAction, String operation) {
        return operatorGate.authorize(explicitOperatorAction, operation);
    }

    void hold(String reason) {
        operatorGate.hold(reason);
    }

    boolean isHeld() {
        return operatorGate.isHeld();
    }

    String holdReason() {
        return operatorGate.reason();
    }

    boolean isAutoCqRunning() {
        return autoCqWorker.isRunning();
    }

    /**
     * Stopping means the worker is still alive while it no longer reports running.
     */
    boolean isAutoCqStopping() {
        return autoCqWorker.workerAlive() && !autoCqWorker.isRunning();
    }

    boolean isAutoCqWorkerAlive() {
        return autoCqWorker.workerAlive();
    }

    String autoCqStopReason() {
        return autoCqWorker.stopReason();
    }

    void stopAutoCq(String reason, boolean interruptDelay) {
        autoCqWorker.stop(reason, interruptDelay);
    }

    boolean startAutoCq(int rounds, AutoCqWorker.Cycle cycle,
                        AutoCqWorker.Listener listener) {
        return autoCqWorker.start(rounds, cycle, listener);
    }

    void closeAutoCq() {
        autoCqWorker.close();
    }

    boolean isBusy() {
        return busy;
    }

    void markTransmitActive() {
        busy = true;
    }

    void markTransmitIdle() {
        busy = false;
    }

    /**
     * Locked while transmitting or while any reservation is held; unlike hasActiveWork, an active
     * cancellation token alone does not lock interaction.
     */
    boolean interactionLocked() {
        return busy || reservation.isReserved();
    }

    boolean isReserved() {
        return reservation.isReserved();
    }

    TxReservation.Source reservationSource() {
        return reservation.source();
    }

    String reservationOwnerLabel() {
        return reservation.ownerLabel();
    }

    /**
     * TransmitExecutionController.begin calls this before keying the radio.
     */
    boolean owns(TxReservation.Lease lease) {
        return reservation.owns(lease);
    }

    long armPostTxReceive(DigitalMode mode, long transmitSlotStartMillis) {
        return postTxReceiveWindow.arm(mode, transmitSlotStartMillis);
    }

    void resetPostTxReceive() {
        postTxReceiveWindow.reset();
    }

    long postTxBoundaryMillis() {
        return postTxReceiveWindow.boundaryMillis();
    }

    DigitalMode postTxMode() {
        return postTxReceiveWindow.mode();
    }

    boolean postTxReceiveActive(DigitalMode receiverMode, long expectedBoundaryMillis,
                                long nowMillis) {
        return postTxReceiveWindow.isActive(
                receiverMode, expectedBoundaryMillis, nowMillis);
    }

    void clearPostTxReceive(long expectedBoundaryMillis) {
        postTxReceiveWindow.clear(expectedBoundaryMillis);
    }

    boolean reservationOverlaps(long windowStartMillis, long durationMillis) {
        return reservation.overlaps(windowStartMillis, durationMillis);
    }

    long reservationEndMillis() {
        return reservation.endMillis();
    }

    boolean hasActiveWork() {
        return busy || reservation.isReserved()
                || qsoSession.active() != null;
    }

    /**
     * Acquisition is delegated; the returned lease is the one that begin and release later check.
     */
    TxReservation.Lease reserve(TxReservation.Source source,
                                long activeStartMillis, long activeEndMillis) {
        return reservation.tryAcquire(source, activeStartMillis, activeEndMillis);
    }

    boolean release(TxReservation.Lease lease) {
        return reservation.release(lease);
    }

    void forceClearReservation() {
        reservation.forceClear();
    }

    /**
     * hasActiveQso comes from the caller, while busy, the active token and the reservation are
     * read here at call time, so the policy sees current transmit state.
     */
    boolean canAutomaticallyStartQso(boolean activityForeground,
                                     boolean userHoldActive,
                                     boolean protectionBlocking,
                                     boolean hasActiveQso,
                                     boolean radioReady) {
        return QsoAutoTransmitPolicy.canStart(
                activityForeground, userHoldActive, protectionBlocking, busy,
                qsoSession.active() != null, reservation.isReserved(),
                hasActiveQso, radioReady);
    }

    QsoDraft refreshPreparedBoundary(QsoDraft prepared, long nowMillis,
                                     long commitGuardMillis) {
        if (prepared == null) return null;
        // ModeTiming recomputes the start from the draft's mode, slot and current start, given the
        // current time and commit guard.
        long refreshed = ModeTiming.refreshPreparedTransmitBoundary(
                prepared.target.mode, prepared.transmitSlot,
                prepared.transmitStartMillis, nowMillis, commitGuardMillis);
        // The values are compared directly: an unchanged start returns the same draft object and
        // leaves the session untouched, so callers can use == to tell whether the start moved.
        if (refreshed == prepared.transmitStartMillis) return prepared;

        // The draft is rebuilt with only the start time changed and stored through prepare without
        // checking what is currently prepared.
        QsoDraft moved = new QsoDraft(prepared.target, prepared.message,
                refreshed, prepared.transmitSlot, prepared.txPcm);
        qsoSession.prepare(moved);
        return moved;
    }

    /**
     * Compares two messages after trimming, collapsing whitespace and
     * upper-casing; an empty message never matches.
     */
    static boolean sameFtxMessage(String prepared, String armed) {
        String left = normalizeMessage(prepared);
        String right = normalizeMessage(armed);
        // " cq   test " and "CQ TEST" both normalize to "CQ TEST" and match; two nulls both become
        // "" and do not match.
        return !left.isEmpty() && left.equals(right);
    }

    private static String normalizeMessage(String message) {
        // \\s+ also collapses tabs and newlines into a single space.
        return message == null
                ? ""
                : message.trim().replaceAll("\\s+", " ")
                .toUpperCase(Locale.US);
    }

    /** Stops auto CQ and clears busy, reservation, post-TX and session state. */
    void reset() {
        // Auto CQ is stopped first with its delay interrupted; the session is reset last, which
        // cancels any active transmit token.
        autoCqWorker.stop("transmit orchestrator reset", true);
        busy = false;
        reservation.forceClear();
        postTxReceiveWindow.reset();
        qsoSession.reset();
    }

}
