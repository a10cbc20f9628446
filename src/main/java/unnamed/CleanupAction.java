package unnamed;

/**
 * One step of the CQ transmit cleanup, run on the radio thread after the CQ session's activation
 * was cleared. Step 0 drops what still waits to transmit (the queued window and a prepared
 * transmission not yet keyed); step 1 releases the transmitter: the claim leaves the slot and PTT
 * is no longer held for it. They are posted in that order, so nothing queued can take the slot
 * that step 1 frees.
 */
public final class CleanupAction implements Runnable {
    public final CqTransmitBridge session;
    public final int step;

    public CleanupAction(CqTransmitBridge session, int step) {
        this.session = session;
        this.step = step;
    }

    @Override
    public void run() {
        TxController control = session.host.activity.txController;
        // Before the transmit control exists there is nothing queued or claimed to clean up.
        if (control == null) {
            return;
        }
        if (step == 0) {
            control.cancelPending();
        } else {
            control.release();
        }
    }
}
