/*
 * Runs the per-window workflow after a decode. It updates the station book with the window, passes
 * a fresh observation of the window to the QSO workflow, and checkpoints that workflow at the
 * capture time. In activator mode it also checks the window for calls in the reply queue and for a
 * closeout to retry at once. The outcomes are bundled into one immutable Result; the class keeps
 * only the three collaborators it is given.
 */
package app.belleto.app;

final class DecodeWorkflowCoordinator {
    /**
     * Outcome of one apply() call; immediateCloseoutRetryCallsign is empty, never null, when there
     * is nothing to retry.
     */
    static final class Result {
        final StationBook.UpdateResult stationUpdate;
        final boolean qsoAdvanced;
        final boolean activatorReplyInWindow;
        final String immediateCloseoutRetryCallsign;

        Result(StationBook.UpdateResult stationUpdate, boolean qsoAdvanced,
               boolean activatorReplyInWindow,
               String immediateCloseoutRetryCallsign) {
            this.stationUpdate = stationUpdate;
            this.qsoAdvanced = qsoAdvanced;
            this.activatorReplyInWindow = activatorReplyInWindow;
            this.immediateCloseoutRetryCallsign = immediateCloseoutRetryCallsign == null
                    ? "" : immediateCloseoutRetryCallsign;
        }
    }

    private final StationBook stationBook;
    private final QsoWorkflowCoordinator qso;
    private final QsoObservationTracker observationTracker;

    DecodeWorkflowCoordinator(StationBook stationBook,
                              QsoWorkflowCoordinator qso,
                              QsoObservationTracker observationTracker) {
        this.stationBook = stationBook;
        this.qso = qso;
        this.observationTracker = observationTracker;
    }

    Result apply(DecodeWindow workflowWindow, DecodeStage stage,
                 String myCallsign,
                 OperatingMode operatingMode) {
        boolean activator = operatingMode == OperatingMode.ACTIVATOR;
        // Order is station book first, then QSO observe, then checkpoint; the activator checks
        // below read the station book after this update.
        StationBook.UpdateResult stationUpdate =
                stationBook.update(workflowWindow, myCallsign, activator);
        boolean qsoAdvanced = qso.observe(observationTracker.fresh(
                workflowWindow, stage == null ? "UNKNOWN" : stage.name()));
        // Checkpoints at the window's capture start, and falls back to the wall clock only when
        // there is no window.
        qso.checkpoint(workflowWindow == null
                ? System.currentTimeMillis() : workflowWindow.captureStartMillis);
        // Outside activator mode both checks are skipped, leaving false and an empty callsign.
        boolean replyInWindow = activator && hasQueuedReplyInWindow(workflowWindow);
        String closeout = activator
                ? immediateCloseoutRetryCallsign(workflowWindow, myCallsign) : "";
        return new Result(stationUpdate, qsoAdvanced, replyInWindow, closeout);
    }

    QsoLogEntry lateCompletionCandidate(DecodeWindow workflowWindow,
                                        String myCallsign) {
        return stationBook.lateCompletionCandidate(workflowWindow, myCallsign);
    }

    private boolean hasQueuedReplyInWindow(DecodeWindow window) {
        if (window == null || window.spots.isEmpty()) return false;
        for (DecodedSpot spot : window.spots) {
            // Spots without a parsed callsign are skipped; the first queued caller found ends the
            // scan.
            if (spot.callsign != null && stationBook.replyQueueContains(spot.callsign)) {
                return true;
            }
        }
        return false;
    }

    private String immediateCloseoutRetryCallsign(DecodeWindow window,
                                                  String myCallsign) {
        if (window == null) return "";
        QsoTarget target = stationBook.pendingCloseoutQsoTarget();
        if (target == null) return "";
        for (DecodedSpot spot : window.spots) {
            // Looks for an R-report sent by the pending closeout target to this station, e.g.
            // target K1ABC and a spot from K1ABC addressed to my call; the target's callsign is
            // then returned as the one to retry. The sender match ignores case but not surrounding
            // spaces.
            if (spot.messageType() == FtxMessageType.R_SIGNAL_REPORT &&
                    target.callsign.equalsIgnoreCase(spot.callsign) &&
                    equalsCall(myCallsign, spot.addressedCallsign)) {
                return target.callsign;
            }
        }
        return "";
    }

    /**
     * A null on either side never matches; surrounding spaces and letter case are ignored.
     */
    private static boolean equalsCall(String left, String right) {
        return left != null && right != null &&
                left.trim().equalsIgnoreCase(right.trim());
    }
}
