package unnamed;

/**
 * Deferred check that reports the max-calls stop, but only while its slot and sequence are still
 * current.
 */
public final class MaxCallsCheckTask implements Runnable {
    
    public final CqTransmitSession session;
    public final long slot;
    public final long sequence;
    public final int completedTransmissions;

    public MaxCallsCheckTask(CqTransmitSession session, long slot, long sequence, int completedTransmissions) {
        this.session = session;
        this.slot = slot;
        this.sequence = sequence;
        this.completedTransmissions = completedTransmissions;
    }

    @Override
    public final void run() {
        CqTransmitSession session = this.session;
        long slot  = this.slot;
        long sequence  = this.sequence;
        int completedTransmissions  = this.completedTransmissions;
        AutoCqController controller = (AutoCqController) session.owner;
        long slot0 = controller.worker.currentSlot();
        // A slot change or a newer sequence means the check is stale, so it does nothing.
        if (slot == slot0) {
            if (sequence == controller.sequence.get()) {
                TxSessionUI ui = controller.session;
                SessionControllerState state = ui.state;
                TxSessionUiState uiState = state.uiState;
                // The status is read again at run time, so a session that left MAX_CALLS before
                // this task ran shows no message.
                if (uiState.status == CallStatus.MAX_CALLS) {
                    controller.controller.showStatus("Max calls reached after " + completedTransmissions + " completed unanswered CQ transmissions.");
                }
            }
        }
    }
}
