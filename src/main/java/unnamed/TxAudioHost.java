package unnamed;

import android.hardware.usb.UsbDevice;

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

    /**
     * The clock line of a TX log: the app clock that slots are timed by, the device clock, and the
     * correction between them.
     */
    public String describeClock() {
        long app = Clock.nowMillis();
        long device = Clock.SYSTEM.getAsLong();
        return "TX clock: app=" + DateFormatters.formatLong(app) + " device=" + DateFormatters.formatLong(device)
                + " correctionMs=" + (app - device);
    }

    /** The PCM line of a TX log: the mode and offset the waveform was made for, and the slot it claims. */
    public String buildPcmReport(ModeSettings mode, RxSlotInfo slot) {
        return "TX PCM: mode=" + mode.mode + " offsetHz=" + mode.txOffsetHz + " offsetLocked=" + mode.txOffsetLocked
                + " slotStart=" + DateFormatters.formatLong(slot.startTime) + " remainingMs=" + slot.slotLength;
    }

    /**
     * A transmission is armed: the TX coordinator keys it at the next permitted slot, so a deferred
     * start waits until it is released.
     */
    public boolean isTransmitArmed() {
        TxCoordinator coordinator = activity.txCoordinator;
        return coordinator != null && coordinator.pending;
    }

    /**
     * Moves the transmission prepared in the TX coordinator's slot to the slot that the policy
     * picks (or to startTime when it is not negative), as the clock host's prepareTx does. False
     * when nothing is prepared.
     */
    public boolean requestTransmit(TimeSlotMode policy, long startTime) {
        return activity.services.clock.prepareTx(policy, startTime);
    }

    /** Starts the prepared transmission: it is armed and keys at the next permitted slot. */
    public void startTransmit() {
        if (activity.txCoordinator.slot.getValue() == null) {
            bridge.logEvent("TX start skipped: nothing is prepared to transmit");
            return;
        }
        activity.services.clock.armNextTx();
    }

    /** Puts the prepared transmission in the given slot and arms it there. */
    public void armSlot(TimeSlotMode policy, long startTime) {
        if (requestTransmit(policy, startTime)) {
            startTransmit();
        } else {
            bridge.logEvent("TX slot " + DateFormatters.formatLong(startTime) + " not armed: nothing is prepared to transmit");
        }
    }

    /**
     * The TX meter worker of a CQ playback on the device at the given audio offset. The first
     * written waveform buffer marks its start (MultiCallback kind 1); the CQ TX cleanup closes it
     * (RadioTask kind 14), and the CQ report appends its trace.
     */
    public LookupWorker startPlayback(UsbDevice device, int offsetHz) {
        LookupWorker worker = new LookupWorker();
        TxCoordinator coordinator = activity.txCoordinator;
        if (coordinator != null) {
            coordinator.ptt.begin(worker);
        }
        worker.appendLog("TX meter: CQ playback on " + (device == null ? "no USB device" : device.getDeviceName())
                + " offsetHz=" + offsetHz + "; waiting for waveform audio\n");
        return startMeter(worker);
    }

    /**
     * Starts the TX meter poller of a keyed transmission on its own thread: it reads the radio's
     * power and SWR meters over CAT until the meter worker closes, and its watchdog stops the
     * transmission above the SWR limit that the settings hold.
     */
    public LookupWorker startMeter(LookupWorker worker) {
        worker.running.set(true);
        Thread poller = new Thread(new TxMeterPoller(new TxWatchdog(), worker,
                ((ActivityBinding) activity.controllers.ui).swrLimit(), true, true, activity.powerSwrMonitor), "tx-meter");
        poller.setDaemon(true);
        worker.worker = poller;
        poller.start();
        return worker;
    }

    /**
     * Starts a transmission of the given kind (the label, such as "CQ") in the slot at slotStart:
     * the step goes on the TX trace, then the prepared transmission is armed in that slot.
     */
    public void startTransmit(FtMode mode, long slotStart, String label, RfPowerAdjuster trace) {
        trace.logStage("tx-start", label + " mode=" + mode.label + " slot=" + DateFormatters.formatLong(slotStart));
        armSlot(TimeSlotMode.ROUTINE, slotStart);
    }
}
