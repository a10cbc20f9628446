/*
 * Reads the workflow and station-book results already attached to a receive result and reduces
 * them to four effects. These are whether the QSO advanced, whether to render now, whether to
 * consider an automatic reply, and which callsign needs a closeout retry. Nothing is changed here;
 * the caller acts on the returned Effects.
 */
package app.belleto.app;

/**
 * Turns a decode's already-applied protocol result into presentation and
 * automation effects.
 */
final class DecodeEffectPlanner {
    Effects plan(ReceiveDecodeController.ApplicationResult result,
                 DecodeStage stage,
                 OperatingMode operatingMode,
                 boolean activeQsoExists,
                 boolean inResponseWindow) {
        DecodeWorkflowCoordinator.Result workflow = result.workflow;
        StationBook.UpdateResult update = workflow.stationUpdate;
        // A non-empty retry callsign marks an immediate closeout retry. That blocks automatic
        // reply consideration below and forces rendering.
        boolean immediateCloseoutRetry = !workflow.immediateCloseoutRetryCallsign.isEmpty();
        // All six conditions must hold. For example, a queued reply in activator mode still yields
        // false while a QSO is active or outside the response window.
        boolean considerAutomaticReply =
                !immediateCloseoutRetry
                && operatingMode == OperatingMode.ACTIVATOR
                && update.queuedReplies > 0
                && workflow.activatorReplyInWindow
                && !activeQsoExists
                && inResponseWindow;
        // For an early decode, any QSO progress, new CQ, new reply, busy-state change, reply
        // consideration or closeout retry makes it render at once instead of waiting.
        boolean renderImmediately = workflow.qsoAdvanced
                || update.newCq > 0
                || update.newReplies > 0
                || update.busyStateChanges > 0
                || considerAutomaticReply
                || immediateCloseoutRetry;
        // Only early decodes wait for a relevant change before rendering.
        if (stage != DecodeStage.EARLY) {
            renderImmediately = true;
        }
        return new Effects(
                workflow.qsoAdvanced,
                renderImmediately,
                considerAutomaticReply,
                workflow.immediateCloseoutRetryCallsign);
    }

    static final class Effects {
        final boolean qsoAdvanced;
        final boolean renderImmediately;
        final boolean considerAutomaticReply;
        final String closeoutRetryCallsign;

        Effects(boolean qsoAdvanced,
                boolean renderImmediately,
                boolean considerAutomaticReply,
                String closeoutRetryCallsign) {
            this.qsoAdvanced = qsoAdvanced;
            this.renderImmediately = renderImmediately;
            this.considerAutomaticReply = considerAutomaticReply;
            // Null becomes empty, so consumers can test isEmpty() as the planner itself does for
            // the workflow's retry callsign.
            this.closeoutRetryCallsign = closeoutRetryCallsign == null ? "" : closeoutRetryCallsign;
        }
    }
}
