package unnamed;

import android.app.AlertDialog;
import app.belleto.app.MainActivity;

/**
 * The runtime's host facet for panels and background tasks (ActivationSession2 builds it beside
 * the panel controller, bindings and service hub): it reaches the activity through the bridge,
 * logs, shows status and dialogs, and posts work to the main thread.
 */
public final class ClockHost {
    public final MainActivityBridge bridge;
    public final MainActivity activity;
    /** The service hub that carries radio commands (keying, release) for this host. */
    public RuntimeServiceHub hub;
    /** Guards a sweep point's keying against its release. */
    public final Object lock = new Object();
    /** Hears the TX phase changes of a sweep (a TxStatusSink). */
    public Object txListener;
    /** The transmit state that a sweep point marks active while the radio is keyed. */
    public TransmitState txState;

    public ClockHost(MainActivityBridge bridge) {
        this.bridge = bridge;
        this.activity = bridge.activity;
        this.hub = bridge.activity.runtime;
    }

    /**
     * Cancels the keying call still waiting in the slot and empties the slot; a failure to cancel
     * is returned rather than thrown, so the caller can still release the radio.
     */
    public static Exception cancelPending(DeadlineTask[] slot) {
        DeadlineTask task = slot[0];
        slot[0] = null;
        if (task == null) {
            return null;
        }
        try {
            task.cancel();
            return null;
        } catch (Exception failure) {
            return failure;
        }
    }

    /** Keeps the first failure and attaches the later one to it as suppressed. */
    public static Exception merge(Exception first, Exception second) {
        if (first == null) {
            return second;
        }
        if (second != null && second != first) {
            first.addSuppressed(second);
        }
        return first;
    }

    /** Clock corrections are applied only while nothing is being transmitted. */
    public boolean isIdle() {
        return !bridge.isTxBusy();
    }

    /**
     * After a clock jump the open cycle's slot timing is no longer valid: the cycle is closed
     * and the panels are redrawn against the corrected clock.
     */
    public void resync() {
        CycleController cycle = activity.cycleController;
        if (cycle != null) {
            cycle.resetCycle();
        }
        bridge.refreshPanels();
    }

    /**
     * Redraws what shows the corrected time after the clock moved: the UTC and grid labels of the
     * status strip and the clock authority panel when it is visible.
     */
    public void refreshClock() {
        StationStatusBinder statusStrip = activity.stationStatusBinder;
        if (statusStrip != null) {
            statusStrip.clearCurrentOperation();
        }
    }

    /**
     * After a decode cycle the time estimate drawn from the decodes may have moved: the clock
     * displays are rebuilt and the status line redrawn against it.
     */
    public void resetClock() {
        refreshClock();
        bridge.refreshStatus();
    }

    /** The TX stop alert was closed: the operating panels show the state it covered again. */
    public void onAlertDismissed() {
        bridge.refreshPanels();
    }

    public void log(String message) {
        bridge.log(message);
    }

    /** toFile sends a diagnostic line to the log file only; otherwise it goes to the shown log. */
    public void log(String message, boolean toFile) {
        if (toFile) {
            bridge.logInfoToFile(message);
        } else {
            bridge.log(message);
        }
    }

    public void logMessage(String message) {
        bridge.logMessage(message);
    }

    public void logEvent(String message) {
        bridge.logEvent(message);
    }

    public void logByKind(String message) {
        bridge.logByKind(message);
    }

    public void showStatus(String message) {
        bridge.showStatus(message);
    }

    public void showDialog(AlertDialog dialog) {
        bridge.showDialog(dialog);
    }

    /** Posts the task to the main thread; false when the bridge refuses it. */
    public boolean post(Runnable task) {
        return bridge.post(task);
    }

    /** Runs task on the activity's background tasks under name; false when they refuse it while stopping. */
    public boolean schedule(Runnable task, String name) {
        return activity.scopedTasks.submit(task, name);
    }

    /** The radio's status line as the status strip shows it; "" before the first status. */
    public String statusLine() {
        return bridge.getRadioState();
    }

    public Band currentBand() {
        return bridge.currentBand();
    }

    /** The band the station operates on; null while none is set, which accepts any band. */
    public Band getOperatingBand() {
        return bridge.getCurrentBand();
    }

    /** The station callsign as saved in the settings; "" when none is set. */
    public String myCallsign() {
        return new SettingsStore(activity.preferences, -1, false).getCallsign();
    }

    /** Redraws the radio display (frequency, mode, TX state) after a decode changed the QSO. */
    public void updateDisplay() {
        bridge.refreshDisplay();
    }

    /** A diagnostic line for the log file, not shown to the operator. */
    public void logInfo(String message) {
        bridge.logInfoToFile(message);
    }

    /** Redraws the operating panels from the current state. */
    public void refresh() {
        bridge.refreshPanels();
    }

    public void refreshStatus() {
        bridge.refreshStatus();
    }

    /** Asks for a redraw after the hunter's state changed. */
    public void requestUpdate() {
        bridge.refreshPanels();
    }

    /** The TX audio offset in Hz now in effect. */
    public int currentTxOffset() {
        return bridge.txOffsetHz();
    }

    /** A radio session is attached, so TX can be keyed. */
    public boolean isRadioReady() {
        return bridge.hasActiveRadio();
    }

    public boolean isTransmitting() {
        return bridge.isTransmitting();
    }

    /** Automatic replies wait while the coordinator holds TX back with a busy status. */
    public boolean isReplyBlocked() {
        return bridge.isBlocked();
    }

    /** TX is locked while PTT is committed or RF is out: clock jumps and offset changes wait. */
    public boolean isTxLocked() {
        return bridge.isTxBusy();
    }
}
