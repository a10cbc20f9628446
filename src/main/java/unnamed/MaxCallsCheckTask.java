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
        // The CQ worker stamps each new state; the slot the check was queued for is that stamp,
        // so a worker that moved on (restarted, stopped otherwise) makes the check stale.
        AutoCqController2 worker = controller.coordinator.worker;
        TimedKey current = worker.state;
        long slot0 = current.frequencyHz;
        // A slot change or a newer sequence means the check is stale, so it does nothing.
        if (slot == slot0) {
            if (sequence == controller.sequence.get()) {
                // The status is read again at run time, so a session that left MAX_CALLS before
                // this task ran shows no message.
                if (current.station == CallStatus.MAX_CALLS) {
                    controller.controller.showStatus("Max calls reached after " + completedTransmissions + " completed unanswered CQ transmissions.");
                }
            }
        }
    }
}
