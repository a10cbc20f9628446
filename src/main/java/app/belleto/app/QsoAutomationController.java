/*
 * Chooses the next station for automatic QSO work and decides whether automatic transmit may
 * begin, using candidates from StationBook and state from QsoWorkflowCoordinator. Closeout
 * continuation works through a token. beginCloseoutContinuation records the callsign, the phase
 * and a fresh generation, and closeoutStillCurrent checks them again before each retry.
 * continuationDelayMillis paces those retries and continuationExhausted caps them.
 */
package app.belleto.app;

/** Non-Android automatic QSO policy. */
final class QsoAutomationController {
    private final StationBook stations;
    private final QsoWorkflowCoordinator workflow;

    QsoAutomationController(StationBook stations, QsoWorkflowCoordinator workflow) {
        this.stations = stations;
        this.workflow = workflow;
    }

    QsoTarget nextTarget(OperatingMode mode) {
        // A null mode is treated as hunter.
        OperatingMode selected = mode == null ? OperatingMode.HUNTER : mode;
        if (selected == OperatingMode.ACTIVATOR) {
            // As activator with a QSO active, the current partner is excluded, so the next reply
            // target is a different station.
            return workflow.hasActiveQso()
                    ? stations.nextReplyQsoTargetExcluding(workflow.targetCallsign())
                    : stations.nextReplyQsoTarget();
        }
        // As hunter, the just-finished partner is excluded only once the phase is COMPLETE; in
        // every other phase the plain next CQ target is returned.
        return workflow.phase() == QsoPhase.COMPLETE
                ? stations.nextCqQsoTargetExcluding(workflow.targetCallsign())
                : stations.nextCqQsoTarget();
    }

    /** Applies the complete synchronous automatic-TX gate. */
    boolean canAutomaticallyTransmit(boolean appForeground,
                                     TransmitOrchestrator txOrchestrator,
                                     TransmitSafetyController.Snapshot safetyState,
                                     boolean radioReady) {
        // A missing orchestrator always vetoes, while a null safety snapshot counts as not
        // blocking.
        return txOrchestrator != null
                && txOrchestrator.canAutomaticallyStartQso(
                appForeground,
                txOrchestrator.isHeld(),
                safetyState != null && safetyState.blocksTransmit(),
                workflow.hasActiveQso(),
                radioReady);
    }

    CloseoutToken beginCloseoutContinuation() {
        // Null means the workflow is not ready to send a closeout, so the caller gets no token to
        // retry with.
        if (!workflow.isReadyToTransmitCloseout()) return null;
        return new CloseoutToken(workflow.targetCallsign(), workflow.phase(),
                workflow.nextAutomaticCloseoutGeneration());
    }

    boolean closeoutStillCurrent(CloseoutToken token) {
        // The token is still valid only if no newer generation was issued and the callsign
        // (ignoring case), the phase and readiness all still match. Any change ends the
        // continuation.
        return token != null
                && workflow.isAutomaticCloseoutGeneration(token.generation)
                && token.callsign.equalsIgnoreCase(workflow.targetCallsign())
                && workflow.phase() == token.phase
                && workflow.isReadyToTransmitCloseout();
    }

    long continuationDelayMillis(int attempts) {
        // If attempts count from zero, the first 20 waits are 50 ms and the later ones 250 ms. Up
        // to the 80-attempt cap that is 20×50 + 60×250 = 16000 ms in total.
        return attempts < 20 ? 50L : 250L;
    }

    boolean continuationExhausted(int attempts) {
        return attempts >= 80;
    }

    /** Captures the identity, phase, and current automatic-TX generation. */
    static final class CloseoutToken {
        final String callsign;
        final QsoPhase phase;
        final int generation;

        CloseoutToken(String callsign, QsoPhase phase, int generation) {
            // Nulls are normalized so closeoutStillCurrent can call equalsIgnoreCase on callsign
            // without a null check.
            this.callsign = callsign == null ? "" : callsign;
            this.phase = phase == null ? QsoPhase.IDLE : phase;
            this.generation = generation;
        }
    }
}
