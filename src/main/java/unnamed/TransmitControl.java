package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity's transmit cancel, as the hunter and the stop paths call it. Queued and prepared
 * transmissions are always dropped; a keyed one is stopped when stopKeyed is set (as a failure
 * when failed), and a running SWR sweep is stopped when stopSweep is set.
 */
public final class TransmitControl {
    public final MainActivity activity;

    public TransmitControl(MainActivity activity) {
        this.activity = activity;
    }

    public void cancelTransmit(boolean failed, boolean stopKeyed, boolean stopSweep) {
        TxController controller = activity.txController;
        controller.cancelPending();
        if (stopKeyed) {
            controller.stop("TX cancelled", failed);
        }
        SwrSweepController sweep = activity.swrSweepController;
        if (stopSweep && sweep != null) {
            sweep.stopSweep("TX cancelled");
        }
    }
}
