package unnamed;

import app.belleto.app.MainActivity;

/**
 * A step the QSO transmitter posts to the radio thread, on its transmit context (an AppSupport
 * whose primary is the activity bridge). Kind 2 retries the current contact after its window was
 * missed before PTT: the prepared transmission moves to the next slot of its window and is armed
 * again. Kind 3 is the radio side of the QSO TX cleanup after the reservation is given back: the
 * coordinator is disarmed, so nothing keys again until the next QSO step arms it.
 */
public final class UnitAction implements Runnable {
    public final AppSupport context;
    public final int kind;

    public UnitAction(AppSupport context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivityBridge bridge = (MainActivityBridge) context.primary;
        MainActivity activity = bridge.activity;
        switch (kind) {
            case 2: {
                ClockHost clock = (ClockHost) activity.controllers.clockHost;
                if (clock.prepareTx(TimeSlotMode.ROUTINE, -1L)) {
                    clock.armNextTx();
                } else {
                    bridge.logMessage("QSO TX retry skipped: nothing is prepared to transmit.");
                }
                return;
            }
            case 3:
                activity.txCoordinator.setArmed(false);
                bridge.refreshControls();
                return;
            default:
                throw new IllegalStateException("Unknown QSO TX step " + kind);
        }
    }
}
