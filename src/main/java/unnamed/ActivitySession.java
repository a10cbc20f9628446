package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity's runtime session: the parts an attached runtime hands the activity, one slot
 * each (the activity binding as host, the service hub as first feed, the component hub as second
 * feed, the main panel controller as owner). A slot stays null until the runtime fills it; callers
 * read a slot and cast it to the part they expect. The helpers pass on to the host binding.
 */
public final class ActivitySession {
    public final MainActivity activity;
    public Object host;
    public Object owner;
    public Object firstFeed;
    public Object secondFeed;
    public Object supplier;
    public Object serviceHub;
    public Object bridge;
    /** The session's alternate status text; cleared with the log, under this object's monitor. */
    public String altText = "";

    public ActivitySession(MainActivity activity) {
        this.activity = activity;
    }

    public void logMessage(String message) {
        ((ActivityBinding) host).logMessage(message);
    }

    /** A diagnostic line, kept in the same log as the other messages. */
    public void trace(String message) {
        ((ActivityBinding) host).logMessage(message);
    }

    public void status(String message) {
        ((ActivityBinding) host).showStatus(message);
    }

    public void showMessage(String message) {
        ((ActivityBinding) host).showStatus(message);
    }

    /** A tune workflow's meter reading goes to the activity's power/SWR display as a valid one. */
    public void updateMeters(MeterReadings readings) {
        PowerSwrMonitor monitor = activity.powerSwrMonitor;
        if (monitor != null) {
            monitor.update(3, readings);
        }
    }

    public long nowMillis() {
        return ((ActivityBinding) host).nowMillis();
    }

    public void refreshUi() {
        ((ActivityBinding) host).refresh();
    }

    public void refreshQueue() {
        ((ActivityBinding) host).refreshPanels();
    }

    /** A radio is ready once its session is up and receiving; none attached is not ready. */
    public boolean isRadioReady() {
        RadioSession radio = activity.radioSession;
        return radio != null && radio.isActive();
    }

    public boolean isQsoActive() {
        return activity.qsoSession.isInProgress();
    }

    /** Whether the auto-CQ worker is running, so the station is calling CQ. */
    public boolean isCallingCq() {
        TxCoordinator coordinator = activity.txCoordinator;
        return coordinator != null && coordinator.worker.running;
    }

    /**
     * Opens an operator skip: what waits to transmit for the skipped station is dropped before
     * the selection and the queue change, so it cannot key in between.
     */
    public void beginUpdate() {
        TxController tx = activity.txController;
        if (tx != null) {
            tx.cancelPending();
        }
    }

    /** The QSO was torn down with no caller left: the transmitter's claim on it is released. */
    public void resetTx() {
        TxController tx = activity.txController;
        if (tx != null) {
            tx.release();
        }
    }

    public FtMode currentMode() {
        return ((ActivityBinding) host).currentMode();
    }
}
