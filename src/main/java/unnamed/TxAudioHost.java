package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity side that a CQ transmit session plays its audio through: the bridge it keys the
 * radio and reports through, the activity behind it, and the diagnostic log its TX checks write
 * to. The session asks it whether a transmission may go ahead.
 */
public final class TxAudioHost {
    public final MainActivityBridge bridge;
    public final MainActivity activity;
    public final DiagnosticLog log;

    public TxAudioHost(MainActivityBridge bridge, DiagnosticLog log) {
        this.bridge = bridge;
        this.activity = bridge.activity;
        this.log = log;
    }

    /** A transmission is keyed, or a stop of one is still being carried out. */
    public boolean isBusy() {
        return bridge.isTxBusy();
    }

    public boolean isTransmitting() {
        return bridge.isTransmitting();
    }

    /** A radio is connected over USB CAT. */
    public boolean isCatConnected() {
        return bridge.hasActiveRadio();
    }

    /**
     * Stopping while the activity shuts down, finishes or is destroyed, or once its runtime gate
     * is stopped (read under the gate's lock); a session then starts no new transmission.
     */
    public boolean isStopping() {
        MainActivity activity = this.activity;
        if (activity.shuttingDown || activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }
        RuntimeGate gate = activity.runtimeGate;
        synchronized (gate) {
            return gate.stopped;
        }
    }

    /** The operator's TX enable: the activity's transmit control has no safety inhibit raised. */
    public boolean isTransmitEnabled() {
        TxController control = activity.txController;
        return control != null && !control.safetyInhibit.isActive();
    }

    /** The auto-CQ worker's status line, empty before the transmit control exists. */
    public String cqStatus() {
        TxController control = activity.txController;
        return control == null ? "" : control.autoCq.statusMessage;
    }

    public Band currentBand() {
        return bridge.currentBand();
    }

    public void logEvent(String message) {
        bridge.logEvent(message);
    }

    /**
     * Marks the slot that was just keyed on the waterfall, as the receive side does for a captured
     * TX window; there is no waterfall before the operating screen is built.
     */
    public void recordTxSlot(long slotStart, FtMode mode) {
        WaterfallView waterfall = activity.views.waterfall;
        if (waterfall != null) {
            waterfall.updateTxSlot(slotStart, mode);
        }
    }

    /** Shows a message of the transmit session to the operator. */
    public void showText(String message) {
        bridge.showMessage(message);
    }
}
