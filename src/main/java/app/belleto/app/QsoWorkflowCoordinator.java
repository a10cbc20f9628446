/*
 * Puts a QsoController and a QsoStationLedger behind one object. QSO queries and protocol steps
 * are forwarded to the controller, while exchange bookkeeping (begin, transmit, complete, retry
 * and worked flags) goes to the ledger with the controller passed along. On top of that it keeps
 * its own session state: when and in which operating mode the active QSO started, the last logged
 * identity, a throttle time for automatic log retries, and a generation counter for automatic
 * closeouts. It also holds at most one pending activator auto-start, one pending activator
 * closeout retry and one deferred selection, plus a QsoLogGate for per-callsign completion claims.
 * Methods that use the ledger or the coordinator's own fields are synchronized on the coordinator;
 * the plain controller and log-gate pass-throughs are not.
 */
package app.belleto.app;

import java.util.List;
import java.util.Locale;

final class QsoWorkflowCoordinator {
    private final QsoController controller;
    private final QsoStationLedger ledger;
    private final QsoLogGate logGate = new QsoLogGate();
    private OperatingMode activeSourceMode;
    /**
     * -1 means no start time is recorded; clearActive resets to it, and noteTransmitStarted treats
     * any value at or below zero as unset.
     */
    private long activeStartMillis = -1;
    private boolean activeAlreadyWorked;
    private String lastLoggedIdentity = "";
    /**
     * Starts at zero, so the first automaticLogRetryDue check passes whenever nowMillis is at
     * least the interval.
     */
    private long lastAutomaticLogRetryMillis;
    /**
     * Raised by clearSession and nextAutomaticCloseoutGeneration, so any generation number handed
     * out before either call stops matching.
     */
    private int automaticCloseoutGeneration;
    private boolean activatorAutoStartPending;
    /**
     * Holds -1 whenever no activator response is pending.
     */
    private long activatorResponseWindowMillis = -1L;
    private QsoTarget activatorResponseTarget;
    /**
     * An empty string means no closeout retry is scheduled.
     */
    private String activatorCloseoutRetryCallsign = "";
    /**
     * Starts as an empty placeholder whose isPresent is false; the class's own code always
     * replaces it with a new instance and never sets it to null.
     */
    private DeferredSelection deferredSelection = new DeferredSelection("", OperatingMode.HUNTER, false);

    QsoWorkflowCoordinator(QsoController controller, QsoStationLedger ledger) {
        // Null arguments are replaced with fresh instances, so neither field is ever null and the
        // delegating methods need no null checks.
        this.controller = controller != null ? controller : new QsoController();
        this.ledger = ledger != null ? ledger : new QsoStationLedger(new StationBook());
    }

    QsoWorkflowCoordinator() {
        this(new QsoController(), new QsoStationLedger(new StationBook()));
    }

    QsoWorkflowCoordinator(QsoController controller) {
        this(controller, new QsoStationLedger(new StationBook()));
    }

    boolean hasActiveQso() {
        return controller.hasActiveQso();
    }

    String targetCallsign() {
        return controller.targetCallsign();
    }

    String targetGrid() {
        return controller.targetGrid();
    }

    int targetAudioFrequency() {
        return controller.targetAudioFrequency();
    }

    SlotParity targetReceiveSlot() {
        return controller.targetReceiveSlot();
    }

    QsoPhase phase() {
        return controller.phase();
    }

    String nextMessage(int retryLimitOverride) {
        return controller.nextMessage(retryLimitOverride);
    }

    String summary(int retryLimitOverride) {
        return controller.summary(retryLimitOverride);
    }

    String receivedReport() {
        return controller.receivedReport();
    }

    String remoteReport() {
        return controller.remoteReport();
    }

    boolean receivedRr73() {
        return controller.receivedRr73();
    }

    boolean durableCompletionReached() {
        return controller.durableCompletionReached();
    }

    boolean completeWithoutCourtesy() {
        return controller.completeWithoutCourtesy();
    }

    String retryMessage() {
        return controller.retryMessage();
    }

    int retrySentCount() {
        return controller.retrySentCount();
    }

    boolean retryExhausted(int retryLimit) {
        return controller.retryExhausted(retryLimit);
    }

    void resetRetryCounter() {
        controller.resetRetryCounter();
    }

    boolean canSkipCurrentStep() {
        return controller.canSkipCurrentStep();
    }

    String skipCurrentStep() {
        return controller.skipCurrentStep();
    }

    boolean isReadyToTransmitCloseout() {
        return controller.isReadyToTransmitCloseout();
    }

    void configureStation(String stationCallsign, String stationGrid) {
        controller.configureStation(stationCallsign, stationGrid);
    }

    void startFromTarget(QsoTarget target) {
        controller.startFromTarget(target);
    }

    void startFreshFromTarget(QsoTarget target) {
        controller.startFreshFromTarget(target);
    }

    boolean tryStartActivatorFromTarget(QsoTarget target, DigitalMode requiredMode) {
        return controller.tryStartActivatorFromTarget(target, requiredMode);
    }

    void setTargetAudioFrequency(int audioFrequencyHz) {
        controller.setTargetAudioFrequency(audioFrequencyHz);
    }

    boolean observe(DecodeWindow window) {
        return controller.observe(window);
    }

    /** Persists the controller state for the current target, if there is one. */
    synchronized void checkpoint(long nowMillis) {
        // An empty target callsign means there is no current QSO, and the ledger is not touched.
        if (!controller.targetCallsign().isEmpty()) {
            ledger.checkpoint(controller.targetCallsign(), controller, nowMillis);
        }
    }

    /** Suspends the current target QSO in the ledger, if there is one. */
    synchronized void suspend(long nowMillis, String cause) {
        if (!controller.targetCallsign().isEmpty()) {
            ledger.suspend(controller.targetCallsign(), controller, nowMillis, cause);
        }
    }

    /** Resumes the ledger's saved state for the target into the controller. */
    synchronized OperatingMode resumeTarget(
            QsoTarget target,
            DigitalMode requiredMode,
            long nowMillis) {
        // The controller is handed to the ledger so the saved state can be loaded into it; the
        // operating mode the ledger returns is passed straight back.
        return ledger.resumeTarget(target, requiredMode, controller, nowMillis);
    }

    synchronized void beginExchange(
            String callsign,
            OperatingMode sourceMode,
            DigitalMode mode,
            long frequencyHz,
            ActivitySession session,
            long nowMillis) {
        // The ledger receives the live controller as its last argument, as do markTransmitted and
        // complete below.
        ledger.begin(
                callsign,
                sourceMode,
                mode,
                frequencyHz,
                session,
                nowMillis,
                controller);
    }

    synchronized void markTransmitted(
            String callsign,
            String message,
            long nowMillis) {
        ledger.markTransmitted(callsign, message, nowMillis, controller);
    }

    synchronized void completeExchange(
            String callsign,
            QsoLogEntry entry,
            long nowMillis) {
        ledger.complete(callsign, entry, controller, nowMillis);
    }

    synchronized void completeLateExchange(QsoLogEntry entry) {
        ledger.completeLate(entry);
    }

    synchronized void completeReply(String callsign) {
        ledger.completeReply(callsign);
    }

    synchronized void markRetryExhausted(String callsign) {
        ledger.markRetryExhausted(callsign);
    }

    synchronized void clearRetryExhausted(String callsign) {
        ledger.clearRetryExhausted(callsign);
    }

    synchronized void markCompletionPending(String callsign) {
        ledger.markCompletionPending(callsign);
    }

    synchronized void clearCompletionPending(String callsign) {
        ledger.clearCompletionPending(callsign);
    }

    synchronized void markWorked(String callsign, long nowMillis) {
        ledger.markWorked(callsign, nowMillis);
    }

    boolean markTransmittedIfExpected(String transmittedLocalMessage, String expectedTxMessage) {
        return controller.markTransmittedIfExpected(transmittedLocalMessage, expectedTxMessage);
    }

    List<String> apHypotheses() {
        return controller.apHypotheses();
    }

    String lastObservationAudit() {
        return controller.lastObservationAudit();
    }

    String expectedReceiveText() {
        return controller.expectedReceiveText();
    }

    List<QsoController.ExchangeItem> exchangeItems() {
        return controller.exchangeItems();
    }

    /**
     * The six log-gate calls below are not synchronized on the coordinator, unlike the ledger
     * calls above.
     */
    void beginCompletion(String callsign) {
        logGate.begin(callsign);
    }

    boolean claimCompletion(String callsign) {
        return logGate.claim(callsign);
    }

    boolean completionPending(String callsign) {
        return logGate.isPending(callsign);
    }

    boolean completionClaimed(String callsign) {
        return logGate.isClaimed(callsign);
    }

    void releaseCompletion(String callsign) {
        logGate.release(callsign);
    }

    void clearCompletion() {
        logGate.clear();
    }

    /**
     * Overwrites any earlier active values without checking them.
     */
    synchronized void begin(OperatingMode mode, long nowMillis, boolean alreadyWorked) {
        activeSourceMode = mode;
        activeStartMillis = nowMillis;
        activeAlreadyWorked = alreadyWorked;
    }

    synchronized void noteTransmitStarted(long startedMillis) {
        // Only fills an unset start, so a time already set by begin wins. Example: after
        // clearActive (-1), noteTransmitStarted(5000) stores 5000, and a later
        // noteTransmitStarted(9000) leaves it at 5000.
        if (activeStartMillis <= 0L) {
            activeStartMillis = startedMillis;
        }
    }

    synchronized long activeStartMillis() {
        return activeStartMillis;
    }

    synchronized boolean activeAlreadyWorked() {
        return activeAlreadyWorked;
    }

    synchronized OperatingMode sourceModeOr(OperatingMode fallback) {
        // Returns the fallback while no begin has run since the last clearActive.
        return activeSourceMode != null ? activeSourceMode : fallback;
    }

    synchronized void clearActive() {
        activeStartMillis = -1;
        activeAlreadyWorked = false;
        activeSourceMode = null;
    }

    /**
     * Bumping the generation makes closeouts scheduled before the clear stale. Example: generation
     * 3 was handed out, clearSession makes it 4, and isAutomaticCloseoutGeneration(3) then returns
     * false.
     */
    synchronized void clearSession() {
        clearActive();
        controller.clear();
        logGate.clear();
        automaticCloseoutGeneration++;
    }

    synchronized SessionState sessionState() {
        return new SessionState(
                controller.snapshot(),
                activeStartMillis,
                activeSourceMode,
                activeAlreadyWorked);
    }

    synchronized boolean restoreSessionState(SessionState state) {
        // The clear runs first, so a null or non-resumable state still leaves the coordinator
        // empty, and the method returns false.
        clearSession();
        if (state == null || !state.resumable()) {
            return false;
        }
        controller.restore(state.controller);
        activeStartMillis = state.activeStartMillis;
        activeSourceMode = state.sourceMode;
        activeAlreadyWorked = state.activeAlreadyWorked;
        // Reports the controller's own view after the restore rather than simply returning true.
        return controller.hasActiveQso();
    }

    synchronized String lastLoggedIdentity() {
        return lastLoggedIdentity;
    }

    synchronized void markLogged(String identity) {
        // Null is stored as an empty string, so the getter never returns null.
        lastLoggedIdentity = identity != null ? identity : "";
    }

    synchronized void clearLastLoggedIdentity() {
        lastLoggedIdentity = "";
    }

    synchronized boolean automaticLogRetryDue(long nowMillis, long intervalMillis) {
        // Elapsed time since the last mark. Example: last mark 10_000, now 40_000 and interval
        // 30_000 gives 30_000 >= 30_000, so a retry is due.
        return nowMillis - lastAutomaticLogRetryMillis >= intervalMillis;
    }

    synchronized void markAutomaticLogRetry(long nowMillis) {
        lastAutomaticLogRetryMillis = nowMillis;
    }

    /** Holds the single pending activator target that may auto-start; a second one is refused. */
    synchronized boolean beginActivatorResponse(QsoTarget target, long windowMillis) {
        // A null target is refused, and so is any target while another is pending; the pending one
        // is kept unchanged.
        if (target == null || activatorAutoStartPending) {
            return false;
        }
        activatorAutoStartPending = true;
        activatorResponseTarget = target;
        activatorResponseWindowMillis = windowMillis;
        return true;
    }

    synchronized boolean hasPendingActivatorResponse() {
        return activatorAutoStartPending;
    }

    synchronized ActivatorResponse pendingActivatorResponse() {
        // Returns null when nothing is pending; otherwise a new holder of the stored target and
        // window.
        return activatorAutoStartPending
                ? new ActivatorResponse(activatorResponseTarget, activatorResponseWindowMillis)
                : null;
    }

    synchronized ActivatorResponse takeActivatorResponse() {
        // Returns the pending response, or null, and always clears, so a second take returns null.
        ActivatorResponse response = pendingActivatorResponse();
        clearActivatorResponse();
        return response;
    }

    synchronized void clearActivatorResponse() {
        activatorAutoStartPending = false;
        activatorResponseWindowMillis = -1L;
        activatorResponseTarget = null;
    }

    /** Schedules one activator closeout retry; only one may be pending at a time. */
    synchronized boolean scheduleActivatorCloseoutRetry(String callsign) {
        // Trimmed and upper-cased before checking, so null or blank input is refused; while one
        // callsign is pending, even the same callsign is refused.
        String normalized = normalizeCallsign(callsign);
        if (normalized.isEmpty() || !activatorCloseoutRetryCallsign.isEmpty()) {
            return false;
        }
        activatorCloseoutRetryCallsign = normalized;
        return true;
    }

    synchronized String activatorCloseoutRetryCallsign() {
        return activatorCloseoutRetryCallsign;
    }

    synchronized String takeActivatorCloseoutRetryCallsign() {
        // Returns an empty string when nothing was scheduled.
        String callsign = activatorCloseoutRetryCallsign;
        activatorCloseoutRetryCallsign = "";
        return callsign;
    }

    synchronized void clearActivatorCloseoutRetry() {
        activatorCloseoutRetryCallsign = "";
    }

    synchronized int nextAutomaticCloseoutGeneration() {
        // Pre-increment returns the new value; the first call on a fresh coordinator returns 1.
        return ++automaticCloseoutGeneration;
    }

    synchronized boolean isAutomaticCloseoutGeneration(int generation) {
        return generation == automaticCloseoutGeneration;
    }

    synchronized void deferSelection(
            String callsign,
            OperatingMode protocol,
            boolean resetRetryCounter) {
        // Replaces any earlier deferred selection without checking it.
        deferredSelection = new DeferredSelection(callsign, protocol, resetRetryCounter);
    }

    synchronized DeferredSelection deferredSelection() {
        return deferredSelection;
    }

    synchronized DeferredSelection takeDeferredSelection() {
        // Hands back the current selection and leaves the empty placeholder behind, so a second
        // take returns a selection that is not present.
        DeferredSelection selection = deferredSelection;
        clearDeferredSelection();
        return selection;
    }

    synchronized void clearDeferredSelection() {
        deferredSelection = new DeferredSelection("", OperatingMode.HUNTER, false);
    }

    private static String normalizeCallsign(String callsign) {
        // Locale.US keeps upper-casing the same whatever the device's default locale is.
        return callsign != null ? callsign.trim().toUpperCase(Locale.US) : "";
    }

    /**
     * Immutable. The callsign is normalized on construction and a null protocol becomes HUNTER, so
     * both fields are never null.
     */
    static final class DeferredSelection {
        final String callsign;
        final OperatingMode sourceMode;
        final boolean resetRetries;

        DeferredSelection(String callsign, OperatingMode protocol, boolean reset) {
            this.callsign = normalizeCallsign(callsign);
            this.sourceMode = protocol != null ? protocol : OperatingMode.HUNTER;
            this.resetRetries = reset;
        }

        /**
         * A null or whitespace-only callsign normalizes to empty and counts as absent.
         */
        boolean isPresent() {
            return !callsign.isEmpty();
        }
    }

    static final class SessionState {
        final QsoController.StateSnapshot controller;
        final long activeStartMillis;
        final OperatingMode sourceMode;
        final boolean activeAlreadyWorked;

        SessionState(
                QsoController.StateSnapshot controller,
                long activeStartMillis,
                OperatingMode sourceMode,
                boolean activeAlreadyWorked) {
            this.controller = controller;
            this.activeStartMillis = activeStartMillis;
            this.sourceMode = sourceMode;
            this.activeAlreadyWorked = activeAlreadyWorked;
        }

        /**
         * Only a snapshot mid-exchange can be resumed: phase neither IDLE nor COMPLETE, and a
         * non-empty target callsign.
         */
        boolean resumable() {
            return controller != null
                    && controller.phase != QsoPhase.IDLE
                    && controller.phase != QsoPhase.COMPLETE
                    && !controller.targetCallsign.isEmpty();
        }
    }

    static final class ActivatorResponse {
        final QsoTarget target;
        final long responseWindowMillis;

        ActivatorResponse(QsoTarget target, long responseWindowMillis) {
            this.target = target;
            this.responseWindowMillis = responseWindowMillis;
        }
    }
}
