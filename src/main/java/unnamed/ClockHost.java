package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.belleto.app.AppModule;
import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The runtime's host facet for panels and background tasks (ActivationSession2 builds it beside
 * the panel controller, bindings and service hub): it reaches the activity through the bridge,
 * logs, shows status and dialogs, and posts work to the main thread. The other constructors build
 * UI pieces handed around under this name: the activation start dialog's upload options, the
 * activation summary's spotting section and the decode strip's expanded view; each sets only
 * its own fields.
 */
public final class ClockHost {
    public final MainActivityBridge bridge;
    public final MainActivity activity;
    /** The service hub that carries radio commands (keying, release) for this host. */
    public RuntimeServiceHub hub;
    /** The hub that runs the USB device commands for this host's device links: the same hub. */
    public RuntimeServiceHub collaborator;
    /** Guards a sweep point's keying against its release. */
    public final Object lock = new Object();
    /** Hears the TX phase changes of a sweep (a TxStatusSink). */
    public Object txListener;
    /** The transmit state that a sweep point marks active while the radio is keyed. */
    public TransmitState txState;
    /** The app-wide module of this runtime: its service hub and the shared diagnostics report. */
    public AppModule app;
    /**
     * The ignored-stations store and the TX slot tracer of the activity's app logger, and the
     * activity's TX commitment lock (offset and window changes run under it). Taken from the
     * activity when it already has them; whoever builds them later sets them here too.
     */
    public SpotCacheManager spotCache;
    public TxSlotTracer tracer;
    public SessionAdapter executor;
    /** The activity's decode queue, through which a confirmed own-call follow-up runs. */
    public DecodeQueue decodeQueue;
    /**
     * The activation start dialog's service options (the other constructor): a vertical row
     * holding the QRZ, Club Log and LoTW upload boxes in that order, the order of StatusFlags.
     */
    public Object first;
    public Object firstOption;
    public Object secondOption;
    public Object thirdOption;

    /**
     * Builds the per-activation upload options of the start dialog. Each box starts from the
     * program's saved default and is enabled only while its service is set up; the submit
     * listener counts a disabled box as off.
     */
    public ClockHost(Activity activity, ThemeColors theme, ActivationHelper program) {
        this.bridge = null;
        this.activity = (MainActivity) activity;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        this.firstOption = addOption(row, R.string.qrz_log_this_activation, theme,
                program.qrzDefault, program.qrzEnabled);
        this.secondOption = addOption(row, R.string.clublog_log_this_activation, theme,
                program.clubLogDefault, program.clubLogEnabled);
        this.thirdOption = addOption(row, R.string.lotw_log_this_activation, theme,
                program.lotwDefault, program.lotwEnabled);
        this.first = row;
    }

    /**
     * The spotting section of the activation summary (kind 2): the activation's session (its
     * bridge in primary, its binding in secondary), which the spot buttons act on, and the
     * session that styles the buttons.
     */
    public ThemeColors theme;
    public AppSupport session;
    public AppSupport sessionAlt;
    public AppSupport owner;
    public int kind;

    public ClockHost(Activity activity, ThemeColors theme, AppSupport session, AppSupport sessionAlt, int kind) {
        this.bridge = (MainActivityBridge) session.primary;
        this.activity = (MainActivity) activity;
        this.theme = theme;
        this.session = session;
        this.sessionAlt = sessionAlt;
        this.owner = session;
        this.kind = kind;
    }

    /**
     * The decode strip's expanded view: a scrolling column that lists the given entries and then
     * the station's ready-made messages, one line each; updateItems replaces both lists.
     */
    public Object b;
    public LinearLayout items;

    public ClockHost(Activity activity, ThemeColors theme) {
        this.bridge = null;
        this.activity = (MainActivity) activity;
        this.theme = theme;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        this.items = column;
        this.b = scroll;
    }

    public void updateItems(List<?> entries, List<?> messages) {
        LinearLayout column = items;
        column.removeAllViews();
        for (Object entry : entries) {
            column.addView(itemLine(String.valueOf(entry), theme.textColor));
        }
        for (Object message : messages) {
            column.addView(itemLine(((TextMessage) message).text, theme.accent));
        }
    }

    private TextView itemLine(String text, int color) {
        TextView line = new TextView(items.getContext());
        line.setText(text);
        line.setTextColor(color);
        line.setTextSize(16);
        return line;
    }

    private static CheckBox addOption(LinearLayout row, int label, ThemeColors theme, boolean checked,
            boolean enabled) {
        CheckBox box = new CheckBox(row.getContext());
        box.setText(label);
        box.setTextColor(theme.textColor);
        box.setChecked(checked);
        box.setEnabled(enabled);
        row.addView(box);
        return box;
    }

    public ClockHost(MainActivityBridge bridge) {
        this.bridge = bridge;
        this.activity = bridge.activity;
        this.hub = bridge.activity.runtime;
        this.collaborator = this.hub;
        this.app = new AppModule(this.hub);
        this.spotCache = activity.ignoreList == null ? null : activity.ignoreList.store;
        this.tracer = activity.ignoreList == null ? null : activity.ignoreList.tracer;
        this.executor = activity.sessionAdapter;
        this.decodeQueue = activity.services.decodeQueue;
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
     * displays are rebuilt and the status line redrawn against it. This is also the slot boundary
     * at which a decode consensus or a GPS fix staged mid-slot is applied, each once the alignment
     * window allows it (as the fresh-fix path asks for the fix).
     */
    public void resetClock() {
        ClockController clock = activity.clockHolder.service;
        clock.applyStagedConsensus();
        OperatorPanel gnssTracker = clock.gnssTracker;
        Location staged = (Location) gnssTracker.detail;
        if (staged != null && AlignmentWindow.allows(clock.currentTimeMillis(),
                ((ActivityBinding) activity.controllers.ui).currentMode().slotMillis,
                !activity.txOffsetController.isTxLocked())) {
            gnssTracker.applyClockCorrection(staged);
        }
        refreshClock();
        bridge.refreshStatus();
    }

    /**
     * A radio status reached the UI thread (a fresh CAT readback, or one rewritten by an SWR
     * alert): a status the session does not hold yet is applied to it, then the radio display
     * and the status line are redrawn.
     */
    public void applyRadioStatus(RadioStatus2 status) {
        RadioSession session = activity.radioSession;
        if (session != null && session.getState() != status) {
            session.applyOperatingState(status);
        }
        bridge.refreshDisplay();
        bridge.refreshStatus();
    }

    /** The radio reported an SWR lock (its status carries swrLocked TRUE after an SWR alert). */
    public boolean isSwrLocked() {
        RadioSession session = activity.radioSession;
        RadioStatus2 status = session == null ? null : session.getState();
        return status != null && Boolean.TRUE.equals(status.swrLocked);
    }

    /** The ignored-stations list line of a station: the rule's text, or its scope when it has none. */
    public String describeIgnore(PolicyResult result) {
        return result.text.isEmpty() ? result.scope : result.text;
    }

    /**
     * The USB device lists were rebuilt: the radio and audio controls follow the new lists, and a
     * radio not yet connected is initialized on the USB CAT device the lists restored or chose.
     */
    public void onDevicesChanged() {
        bridge.refreshControls();
        bridge.refreshPanels();
        if (!activity.radioSession.isConnected()) {
            notifyDeviceChanged();
        }
    }

    /** A line went into the status log: the status strip shows the latest one. */
    public void onStatusAppended() {
        bridge.refreshStatus();
    }

    /**
     * The audio route selection changed: the controls that depend on the route are redrawn, and the
     * radio is initialized (USB permission, CAT probe, receive) on the USB CAT device now chosen.
     */
    public void notifyDeviceChanged() {
        bridge.refreshControls();
        if (activity.radioInitializer != null) {
            activity.radioInitializer.initializeRadio(activity.audioRoutes.selectedUsbDevice());
        }
    }

    /**
     * The stop button: any scheduled or running TX is dropped and the operation stops, then the
     * panels show the idle state.
     */
    public void handleStop() {
        bridge.stopTransmission("stop button");
        bridge.stopOperating();
        bridge.refreshPanels();
    }

    /**
     * Stop QSO: the current QSO ends. A scheduled TX is dropped and a keyed one stopped, a manual
     * 73 still queued is dropped with the session's reset (as cancelManual73 drops it), and a
     * hunter working the station counts it attempted and goes on with the next one; the notice
     * says how the QSO ended (an unfinished one was stopped immediately) and the panels offer CQ
     * again.
     */
    public void stopTransmit() {
        QsoSession session = activity.qsoSession;
        Hunter hunter = bridge.hunterSession();
        boolean hunterEnded = hunter != null && hunter.running && !hunter.currentCall.isEmpty();
        boolean courtesyCanceled = session.isStopped();
        boolean unfinished = session.getState() != QsoState.COMPLETE;
        boolean txStopped = bridge.stopTransmission("operator stop") || isTransmitting();
        activity.transmitControl.cancelTransmit(false, true, false);
        if (hunterEnded) {
            hunter.attemptedCalls.add(hunter.currentCall);
            hunter.currentCall = "";
        }
        session.reset();
        post(new QsoEndNotifier(this, hunterEnded, courtesyCanceled, unfinished, txStopped));
        bridge.refreshPanels();
    }

    /** Closes the open slot cycle (its timing starts over at the next slot) and redraws. */
    public void resetCycle() {
        CycleController cycle = activity.cycleController;
        if (cycle != null) {
            cycle.resetCycle();
        }
        bridge.refreshPanels();
    }

    /** After the automatic replies or TX were stopped: the controls and panels show the new state. */
    public void refreshState() {
        bridge.refreshControls();
        bridge.refreshPanels();
    }

    /** The TX button follows the new transmit state (RX response applied). */
    public void refreshTxButton() {
        bridge.refreshControls();
    }

    /** The calls list follows the QSO queue after a decode was applied. */
    public void refreshCalls() {
        bridge.refreshQsoList();
    }

    /** The RX stage being applied (RxResponseApplier), as a diagnostic line. */
    public void setStage(String stage) {
        logInfo("RX stage: " + stage);
    }

    /** The RX stage whose response has been applied, as a diagnostic line. */
    public void setAppliedStage(String stage) {
        logInfo("RX stage applied: " + stage);
    }

    /** Redraws the TX window controls and the status line after the window changed. */
    public void refreshTxWindow() {
        bridge.refreshControls();
        bridge.refreshStatus();
    }

    /** An unfinished QSO was resumed: the QSO list and panels show it as the current exchange. */
    public void resumeSession() {
        showQsoPanel();
    }

    /** Brings the current QSO forward: the QSO list is rebuilt and the panels redrawn around it. */
    public void showQsoPanel() {
        bridge.refreshQsoList();
        bridge.refreshPanels();
    }

    /** A QSO was started from the reply queue: the QSO list and panels show it as the current one. */
    public void notifyQsoStarted() {
        showQsoPanel();
    }

    /** A spot tap queued nothing: the panels are redrawn so the queue shows it unchanged. */
    public void notifyNothingQueued() {
        bridge.refreshPanels();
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

    /**
     * Offers the ignore choices for a station: fifteen minutes, this activation (only while one
     * runs, as the activation choice needs it) and always, in the order StationIgnoreDialogListener
     * reads the picked item.
     */
    public void ignoreStation(String call) {
        // The station details offer "Stop ignoring" through the same action while the station is
        // ignored: then the ignore is taken off instead.
        if (spotCache != null && spotCache.lookup(call).ignored) {
            onSelected(call);
            return;
        }
        Activation activation = bridge.getQsoRecord();
        boolean allowActivation = activation != null && activation.isActive();
        ArrayList<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(R.string.station_ignore_action_15_minutes));
        if (allowActivation) {
            items.add(activity.getString(R.string.station_ignore_action_activation));
        }
        items.add(activity.getString(R.string.station_ignore_permanent));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(call)
                .setItems(items.toArray(new CharSequence[0]),
                        new StationIgnoreDialogListener(activity.ignoreList, call, allowActivation))
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialog.show();
        bridge.setActiveDialog(dialog);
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

    /**
     * Runs an SWR sweep over the plan's points in measuring order on the selected radio. Each
     * point opens the radio's sweep session (tune kind 3) on the band, tunes the dial for the
     * point (FrequencyPlan), keys it (NetworkClockSync.startSweepPoint), reads the meter once and
     * releases it (endSweepPoint, which closes and restores the session); the reading goes to the
     * sweep controller through the retune task's run (DeviceController.addMeasurement). The run
     * stops early when the controller asks (progress.isBusy(): code 3) or at the deadline (code
     * 4); a failing point ends it as failed (code 5), else it completes (code 2). Afterwards the
     * sweep session is opened once more only to read the radio's restoration report, which is the
     * result's value, and the radio session goes through recovery back to RX once that report
     * verified it.
     */
    public SweepResult runSweep(SweepPlan plan, long deadline, ActionDispatcher progress, RetuneTask retune)
            throws Exception {
        UsbDevice device = ((ActivityBinding) activity.services.binding).selectedUsbDevice();
        if (device == null) {
            throw new IOException("SWR Sweep requires a connected radio.");
        }
        // The radio session is reserved from receive for the whole sweep, until the recovery
        // below verifies RX again.
        activity.radioSession.changeMode(ConnectionState.TX_RESERVED, "SWR sweep");
        RuntimeServiceHub radio = hub;
        Band band = plan.band;
        SweepRequest request = new SweepRequest(plan.settings, band, plan.mode, plan.targetFrequency);
        DeviceController readings = new DeviceController(12, retune);
        // The sweep's own TX state and phase sink: each keyed point marks the state active, and
        // the phases go to the log file.
        txState = new TransmitState();
        txState.worker = Thread.currentThread();
        txListener = (TxStatusSink) (phase, detail) -> bridge.logInfoToFile("SWR_SWEEP|phase=" + phase + "|" + detail);
        int code = 2;
        String message;
        int measured = 0;
        Exception failure = null;
        try {
            for (Object point : plan.frequencies) {
                long frequency = (Long) point;
                if (progress.isBusy()) {
                    code = 3;
                    break;
                }
                if (Clock.monotonicNow() >= deadline) {
                    code = 4;
                    break;
                }
                RadioSession4 session = radio.requestDevice(device,
                        services -> ((RadioControl2) services.target).startTune(3, band));
                if (session == null) {
                    throw new IOException("SWR sweep is unavailable on this radio.");
                }
                radio.requestDevice(device, new ValueLoader(session, plan.offsetPlan.dialFrequencyFor(frequency), 0));
                NetworkClockSync sweepPoint = new NetworkClockSync(this, new DeadlineTask[1], device, session,
                        request, deadline);
                MeterReadings reading;
                synchronized (lock) {
                    sweepPoint.startSweepPoint();
                    try {
                        reading = radio.requestDevice(device, new DeviceCommand(session, 1));
                    } finally {
                        sweepPoint.endSweepPoint();
                    }
                }
                boolean valid = reading != null && reading.swr != null && Double.isFinite(reading.swr)
                        && reading.swr >= 1.0 && reading.power != null && Double.isFinite(reading.power)
                        && reading.power >= 0.0;
                readings.addMeasurement(new SweepReading(frequency, Math.max(1L, Clock.nowMillis()),
                        valid ? reading.swr : null, valid ? reading.power : null, valid, 1,
                        valid ? "" : "no SWR reading"));
                measured++;
            }
        } catch (Exception e) {
            failure = e;
            code = 5;
        }
        RadioStatusReport report = null;
        try {
            RadioSession4 check = radio.requestDevice(device,
                    services -> ((RadioControl2) services.target).startTune(3, band));
            if (check != null) {
                report = radio.requestDevice(device, new DeviceCommand(check, 5));
            }
        } catch (Exception e) {
            if (failure == null) {
                failure = e;
                code = 5;
            } else {
                failure.addSuppressed(e);
            }
        }
        new DeviceController(1, this).run();
        // As after a tune, the restoration report's verified RX puts the session back in receive.
        boolean restored = report != null && report.isComplete();
        activity.radioSession.changeMode(restored ? ConnectionState.RX : ConnectionState.DISCONNECTED,
                restored ? "SWR sweep restored" : "SWR sweep restoration failed");
        int points = plan.frequencies.size();
        switch (code) {
            case 2:
                message = "Measured " + measured + " of " + points + " points.";
                break;
            case 3:
                message = "Stopped after " + measured + " of " + points + " points.";
                break;
            case 4:
                message = "Timed out after " + measured + " of " + points + " points.";
                break;
            default:
                message = "Failed after " + measured + " of " + points + " points: "
                        + SwrSweepController.describeError(failure);
                break;
        }
        return new SweepResult(code, report, message);
    }

    /**
     * What a QSO likelihood estimate is made for now: the current band and the activity clock's
     * time (Operator.estimate reads both).
     */
    public PredictionContext predictionContext() {
        return new PredictionContext(currentBand(), bridge.currentTime());
    }

    /**
     * Receive resumes (ReceiveHostAdapter.resumeReceive, after a QSO selection or a failed TX):
     * the TX timeline stops its transmit segment and runs idle, and the status line is redrawn.
     */
    public void stopClock() {
        TxStatusView txStatus = activity.views.txStatus;
        if (txStatus != null) {
            txStatus.transmitting = false;
            txStatus.timeline.beginIdle(Clock.nowMillis());
            txStatus.refresh();
        }
        bridge.refreshStatus();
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

    /**
     * The hunter started an exchange: its prepared reply is armed for its slot (as a tapped
     * decode's deferred start arms it), and the panels are redrawn.
     */
    public void requestUpdate() {
        if (activity.txCoordinator.slot.getValue() != null) {
            armNextTx();
        }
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

    /**
     * Polite mode: while the radio is on air or committed to a transmission, a tapped spot or a
     * call to a hunter waits and retries instead of cutting into the transmission.
     */
    public boolean isPoliteMode() {
        return bridge.isTransmitting() || bridge.isTxBusy();
    }

    /** Replies are suppressed for the current QSO (it is winding down), so closeout waits too. */
    public boolean isSuppressed() {
        return activity.qsoSession.isSuppressed();
    }

    /**
     * Hands TX plan changes (phase-1 offsets, phase-2 lock changes) to the activity's TX offset
     * control, which applies them; force applies offsets even while the radio is busy. False when
     * nothing was applied.
     */
    public boolean requestRefresh(String reason, List<PhaseInfo> changes, boolean force) {
        return activity.txOffsetControl.submitChanges(reason, changes, force);
    }

    /** The radio gate as the diagnostics report shows it: why TX may not key now, or "open". */
    public String gateStatus() {
        if (isTransmitting()) {
            return "transmitting";
        }
        if (isTxLocked()) {
            return "locked (PTT committed or stopping)";
        }
        if (isReplyBlocked()) {
            return "held (" + activity.txCoordinator.currentReservationLabel() + ")";
        }
        if (!isRadioReady()) {
            return "no radio";
        }
        return "open";
    }

    /**
     * Notes a transmission of the given kind ("QSO") that starts at startTime: the line goes to
     * the status log by kind and the stage to the attempt log.
     */
    public void record(FtMode mode, long startTime, String kind, RecordCallback callback) {
        String detail = kind + " mode=" + mode.label + " slot=" + QsoActionPanel.formatUtcTime(startTime);
        bridge.logByKind("TX recorded: " + detail);
        callback.record("recorded", detail);
    }

    /**
     * A station picked in the ignored-stations list is taken off it (the list offers removal, as
     * the ignore notice says): its entry leaves the spot cache and the decodes are redrawn.
     */
    public void onSelected(String call) {
        SpotCacheManager manager = spotCache;
        String baseCallsign = CursorUtil.pickBaseCallsign(call);
        boolean removed;
        // Manager first, then cache, the order IgnoreStationTask takes them in.
        synchronized (manager) {
            IgnoreMap cache = manager.cache;
            synchronized (cache) {
                removed = cache.entries.remove(baseCallsign) != null;
            }
            if (removed) {
                manager.notifyListener(DecodeAction.IGNORE);
            }
        }
        if (removed) {
            log("Station ignore removed: call=" + call);
            showStatus(call + " is no longer ignored.");
        }
    }

    /**
     * The tune control: a running tune is stopped and the radio restored; a tune waiting for its
     * safety confirmation is confirmed on the current band; a ready one starts on the dial
     * frequency. A start that cannot run says why in the log.
     */
    public void toggleTune() {
        TuneWorkflow tune = activity.tuneWorkflow;
        if (tune == null) {
            bridge.logMessage("Tune is not available without a connected radio.");
            return;
        }
        int status = tune.snapshot().status;
        int mapped = StationUtils.mapOperatingStateCode(status);
        if (mapped == 4) {
            tune.requestStop("");
        } else if (mapped == 3) {
            tune.confirmStartIfSafe(currentBand());
        } else if (status == 4 || status == 8) {
            long dial = bridge.dialFrequencyHz();
            String error = tune.startTune(currentBand(), dial, dial, null);
            if (!error.isEmpty()) {
                bridge.logMessage(error);
            }
        }
    }

    /**
     * The screen's default action is the TX window tap (its trace is action=tx-window): the next
     * TX window is picked as ControlActionRunnable's window change does it.
     */
    public void onDefaultAction() {
        new ControlActionRunnable(this, 2).run();
    }

    /**
     * Moves the prepared transmission in the TX coordinator's slot to the QSO's current TX window:
     * its start is the given time, or (with -1) the slot that the start policy picks from now. The
     * message and waveform stay. False when no transmission is prepared.
     */
    public boolean prepareTx(TimeSlotMode policy, long startTime) {
        ReferenceSlot slot = activity.txCoordinator.slot;
        PreparedQso current = slot.getValue();
        if (current == null) {
            return false;
        }
        OperatorId window = activity.qsoSession.getMode();
        long start = startTime >= 0L ? startTime
                : policy.computeSlot(current.target.mode, window, bridge.currentTime());
        PreparedQso prepared = new PreparedQso(current.target, current.message, start, window,
                current.waveform, policy, current.listener);
        slot.lock.markActive();
        try {
            slot.slot.set(prepared);
        } finally {
            slot.lock.markIdle();
        }
        bridge.logByKind(prepared.describe());
        return true;
    }

    /** Arms the prepared transmission: the coordinator keys it at the next permitted slot. */
    public void armNextTx() {
        activity.txCoordinator.setArmed(true);
        launchArmedTx();
        bridge.refreshControls();
    }

    /**
     * A decoded reply advanced the QSO session: the message it composes for its new state takes
     * the place of the frame last sent in the TX coordinator's slot, encoded and timed for the
     * session's next TX slot as a selection prepares its first frame, and is armed. A session
     * with nothing new to send (it waits for a reply, or the message is the one queued) leaves
     * the slot as it is.
     */
    public void queueNextMessage() {
        QsoSession session = activity.qsoSession;
        PreparedQso current = activity.txCoordinator.slot.getValue();
        String next = session.composeNext(((ControlPanel) activity.controllers.slotControl).selectedIndex());
        if (current == null || next.isEmpty() || TxCoordinator.sameMessage(next, current.message)) {
            return;
        }
        FtMode mode = current.target.mode;
        OperatorId slot = session.getMode();
        long start = TimeSlotMode.ROUTINE.computeSlot(mode, slot, bridge.getClockMillis());
        SessionAdapter waveform = activity.encoder.encodeAsync(next, mode, current.target.offsetHz);
        activity.txCoordinator.slot.enqueue(session.resolveIdentity(new PreparedQso(current.target, next, start, slot,
                waveform, TimeSlotMode.ROUTINE, null)));
        armNextTx();
    }

    /**
     * Launches the prepared QSO frame on the QSO transmitter's output runner, one task after the
     * other: the frame claims a new transmit state (TaskRunnable4 kind 24), the transmission runs
     * (TransmitTask: it reserves the radio, waits for the slot and keys), then the claim leaves
     * the slot. The lease is taken for the frame's window as the CQ cycle takes its own; a task
     * that never runs leaves its close-out (TaskRunner mode 2) to the transmitter's close. A
     * frame already claimed is on its way and is not launched again.
     */
    private void launchArmedTx() {
        TxCoordinator coordinator = activity.txCoordinator;
        QsoTransmitter transmitter = activity.qsoTransmitter;
        PreparedQso prepared = coordinator.slot.getValue();
        if (transmitter == null || prepared == null || coordinator.slot.getResult() != null) {
            return;
        }
        FtMode mode = prepared.target.mode;
        SlotWindow permit = SchedulerSupport.createTransmitPermit(mode, prepared.startTime, prepared.startPolicy);
        ReleaseToken lease = coordinator.reserve(Owner2.QSO, permit.start, permit.end);
        if (lease == null) {
            bridge.logMessage("QSO TX not launched: " + coordinator.currentReservationLabel()
                    + " already controls the transmitter.");
            return;
        }
        RfPowerAdjuster attempt = new RfPowerAdjuster(lease,
                new TxAttempt(mode, prepared.startTime, permit.latest, permit.deadline), bridge::getClockMillis,
                Clock::elapsedMillis, null, "qso-lease-" + lease.id, null,
                () -> transmitter.transceiver.releaseLease(lease));
        QsoSession session = activity.qsoSession;
        // A final 73 queued by the operator goes out as the closeout of its exchange.
        long closeout;
        synchronized (session) {
            closeout = session.isCloseout() ? session.getSequence() : -1L;
        }
        TransmitState state = new TransmitState();
        state.armed.set(true);
        TaskRunner closeOut = new TaskRunner(transmitter, new AtomicBoolean(), attempt, activity.diagnosticLog,
                closeout, lease);
        transmitter.pendingCleanup.set(closeOut);
        OperatingSnapshot timing = new OperatingSnapshot();
        timing.nowMillis = bridge.getClockMillis();
        new TaskRunnable4(this, prepared, timing, 25).run();
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        transmitter.outputRunner.submit(new TaskRunnable4(this, state, prepared, 24), "QSO TX claim");
        transmitter.outputRunner.submit(new TransmitTask(transmitter, new AtomicBoolean(), closeOut, prepared, state,
                lease, permit, binding.getUsbDevice(), binding.selectedTxDevice(), attempt,
                session.snapshotPosition(), closeout, System.nanoTime()), "QSO TX");
        transmitter.outputRunner.submit(new QueuedTask(transmitter, state, 1), "QSO TX finish");
    }

    /**
     * Sends the prepared transmission in the current slot while its start margin lasts (the
     * operator-selection policy), else in the next slot of the window, and arms it.
     */
    public void transmitNow() {
        if (prepareTx(TimeSlotMode.OPERATOR_SELECTION, -1L)) {
            armNextTx();
        } else {
            bridge.logMessage("Nothing is prepared to transmit.");
        }
    }

    /** The screen's primary action sends the prepared transmission now (ControlActionRunnable 1). */
    public void onPrimaryAction() {
        new ControlActionRunnable(this, 1).run();
    }

    /** The secondary action, Stop QSO, ends the QSO (ControlActionRunnable 0). */
    public void onSecondaryAction() {
        new ControlActionRunnable(this, 0).run();
    }

    /**
     * The choices for one CQ caller from the station details: answer its CQ (the operator's own
     * selection, as a tapped decode starts it; offered while the queue still holds the caller)
     * and the ignore choices.
     */
    public void showCandidateOptions(String call) {
        QsoSelector selector = activity.qsoSelector;
        CqMessage target = selector == null ? null : selector.contactStore.getCallTarget(call);
        ArrayList<CharSequence> items = new ArrayList<>();
        if (target != null) {
            items.add("Answer " + call);
        }
        items.add("Ignore station\u2026");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(call)
                .setItems(items.toArray(new CharSequence[0]), (_dialog, which) -> {
                    if (target != null && which == 0) {
                        selector.selectByOperator(target, CallDirection.WE_CALLED_THEM, false);
                    } else {
                        ignoreStation(call);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialog.show();
        bridge.setActiveDialog(dialog);
    }

    /**
     * What the screen resumes from after the current QSO completed in the given direction: the
     * station's call and the decode that the handoff completes, as the QSO queue keeps it: their
     * CQ that we answered (WE_CALLED_THEM) or their latest call to us (THEY_CALLED_US). No decoded
     * reply is kept beside the queue, so the event carries none and the handoff completes that
     * decode.
     */
    public CompletionEvent resumeAfter(CallDirection direction) {
        String call = activity.qsoSession.callsign();
        QsoQueueManager queue = activity.qsoQueue;
        RadioQso station = queue == null || call.isEmpty() ? null : queue.findEntryByCall(call);
        Candidate decode = station == null ? null
                : direction == CallDirection.WE_CALLED_THEM ? station.latestCqSpot : station.latestSpot;
        return new CompletionEvent(call, decode, null);
    }

    /** The action button beside the stop button (ActionClickListener3 1 and 2): the primary action. */
    public void handleAction() {
        onPrimaryAction();
    }

    /**
     * The operator picked call from the offered choices: it becomes the QSO target, selected as a
     * tapped decode is, while the QSO queue still holds it. A pick outside the choices, or of a
     * station the queue no longer holds, is logged and changes nothing.
     */
    public void selectCallsign(String call, ArrayList choices) {
        QsoSelector selector = activity.qsoSelector;
        CqMessage target = selector == null || !choices.contains(call) ? null
                : selector.contactStore.getCallTarget(call);
        if (target == null) {
            log("Callsign selection ignored: call=" + call + " choices=" + choices);
            return;
        }
        selector.selectByOperator(target, CallDirection.WE_CALLED_THEM, false);
    }
}
