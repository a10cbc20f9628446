package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Routes calls from subsystems back to MainActivity and its controllers. kind selects the branch
 * in the methods that switch on it.
 */
public final class MainActivityBridge {

    public final int kind;

    public MainActivityBridge(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final MainActivity activity;

    public void logMessage(String s) {
        final MainActivity activity = this.activity;
        // Kinds 4, 8, 9 and 11 show the status directly. Every other kind queues an ActivityMessageTask
        // with variant 1.
        switch (kind) {
            case 4:
                ((ActivityBinding) activity.controllers.ui).showStatus(s);
                break;
            case 8:
                ((ActivityBinding) activity.controllers.ui).showStatus(s);
                break;
            case 9:
                ((ActivityBinding) activity.controllers.ui).showStatus(s);
                break;
            case 11:
                ((ActivityBinding) activity.controllers.ui).showStatus(s);
                break;
            default:
                activity.uiPoster.post(new ActivityMessageTask(activity, s, 1));
                break;
        }
    }

    public void logStatus(String s) {
        ((ActivityBinding) activity.controllers.ui).showStatus(s);
    }

    public void logWarning(String s) {
        ((ActivityBinding) activity.controllers.ui).warn(s);
    }

    public void logSystem(String s) {
        ((ActivityBinding) activity.controllers.ui).notice(s);
    }

    public void logInfoToFile(final String message) {
        ((ActivityBinding) activity.controllers.ui).log(message);
    }

    public long getClockMillis() {
        return ((ActivityBinding) activity.controllers.ui).now();
    }

    /** The app clock in UTC milliseconds; the QSO committers read it under this name. */
    public long now() {
        return getClockMillis();
    }

    public void logByKind(String s) {
        final MainActivity activity = this.activity;
        switch (kind) {
            case 1:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
            case 3:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
            case 4:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
            case 9:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
            case 12:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
            // Only kind 16 logs through the status coordinator. All other kinds use the UI log.
            case 16:
                ((StatusCoordinator) activity.controllers.status).appendLog(s, false);
                break;
            default:
                ((ActivityBinding) activity.controllers.ui).log(s);
                break;
        }
    }

    public void postMessage(String s) {
        final MainActivity activity = this.activity;
        activity.uiPoster.post(new ActivityMessageTask(activity, s, 0));
    }

    public String formatTimestamp(final long millis) {
        return ((ActivityBinding) activity.controllers.ui).formatTime(millis);
    }

    /** The tune workflow (manual first, then automatic) that is running now, or null. */
    public TuneWorkflow pendingTune() {
        TuneWorkflow manual = activity.tuneWorkflow;
        if (manual != null && manual.tuneState().isRunning()) {
            return manual;
        }
        TuneWorkflow automatic = activity.autoTuneWorkflow;
        if (automatic != null && automatic.tuneState().isRunning()) {
            return automatic;
        }
        return null;
    }

    public boolean isRigBusy() {
        final MainActivity activity = this.activity;
        switch (kind) {
            case 8:
                return ((StatusCoordinator) activity.controllers.status).isBusy();
            default:
                return ((StatusCoordinator) activity.controllers.status).isBusy();
        }
    }

    public boolean postRadio(final Runnable task) {
        return ((ActivityBinding) activity.controllers.ui).post(task);
    }

    public void postToUi(final Runnable task) {
        final MainActivity activity = this.activity;
        switch (kind) {
            case 4:
                ((ActivityBinding) activity.controllers.ui).post(task);
                break;
            case 9:
                ((ActivityBinding) activity.controllers.ui).post(task);
                break;
            default:
                ((ActivityBinding) activity.controllers.ui).post(task);
                break;
        }
    }

    /**
     * Shows one banner at the top of the content view, replacing any earlier one. It returns false
     * when there is no monitor, no alert, no matches, the host is finishing or destroyed, or there
     * is no content view.
     */
    public boolean showWatchAlert(final ReadOnlyList queued) {
        final WatchAlertBanner monitor = activity.views.watchAlertBanner;
        if (monitor != null) {
            final ThemeColors palette = (ThemeColors) monitor.palette;
            final Activity host = monitor.activity;
            if (queued != null) {
                final List matches = queued.items;
                if (!matches.isEmpty() && !host.isFinishing() && !host.isDestroyed()) {
                    monitor.dismiss();
                    final ViewGroup content = (FrameLayout) host.findViewById(android.R.id.content);
                    if (content != null) {
                        final LinearLayout banner = new LinearLayout(host);
                        banner.setId(R.id.watch_alert_banner);
                        // 0 is LinearLayout.HORIZONTAL and 16 is Gravity.CENTER_VERTICAL.
                        banner.setOrientation(LinearLayout.HORIZONTAL);
                        banner.setGravity(Gravity.CENTER_VERTICAL);
                        banner.setPadding(monitor.dp(12), monitor.dp(8), monitor.dp(8), monitor.dp(8));
                        final GradientDrawable background = new GradientDrawable();
                        final int backgroundColor = palette.background;
                        final int accentColor = palette.accent;
                        background.setColor(backgroundColor);
                        background.setStroke(monitor.dp(2), accentColor);
                        background.setCornerRadius(monitor.dp(8));
                        banner.setBackground(background);
                        banner.setElevation(monitor.dp(10));
                        // The spoken description is built separately from the visible text, and it
                        // includes the message and the rules for each match.
                        final StringBuilder description = new StringBuilder("Watched decode alert");
                        for (WatchRuleMatch match : (List<WatchRuleMatch>) matches) {
                            description.append(". ");
                            description.append(match.callsign);
                            description.append(": ");
                            description.append(match.message);
                            description.append(". Matched watch rule: ");
                            description.append(String.join(", ", match.rules));
                        }
                        banner.setContentDescription(description.toString());
                        // 2 is View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE, so the alert is announced
                        // as soon as it appears.
                        banner.setAccessibilityLiveRegion(2);
                        final ImageView eye = new ImageView(host);
                        eye.setImageResource(R.drawable.ic_watch_eye);
                        eye.setImageTintList(ColorStateList.valueOf(accentColor));
                        eye.setContentDescription(host.getString(R.string.watch_alert_eye_description));
                        banner.addView(eye, new LinearLayout.LayoutParams(monitor.dp(28), monitor.dp(28)));
                        final TextView text = new TextView(host);
                        final StringBuilder body = new StringBuilder(host.getString(R.string.watch_alert_title));
                        for (WatchRuleMatch match : (List<WatchRuleMatch>) matches) {
                            body.append('\n');
                            body.append(match.callsign);
                            body.append(" \u00b7 ");
                            body.append(String.join(", ", match.rules));
                            body.append('\n');
                            body.append(match.message);
                        }
                        text.setText(body.toString());
                        text.setTextColor(palette.textColor);
                        text.setTextSize(15.0F);
                        // Allows 3 lines per match with a minimum of 3. Two matches give 6, enough
                        // for the title plus two lines each.
                        text.setMaxLines(Math.max(3, matches.size() * 3));
                        text.setPadding(monitor.dp(10), 0, monitor.dp(8), 0);
                        // Zero width with weight 1 lets the text take the space the icon and
                        // button leave.
                        banner.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                        final Button close = new Button(host);
                        close.setText(R.string.action_close);
                        close.setContentDescription(host.getString(R.string.watch_alert_dismiss));
                        close.setOnClickListener(new ClickAction(20, monitor));
                        banner.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, monitor.dp(48)));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. 48 is Gravity.TOP.
                        final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                        params.setMargins(monitor.dp(8), monitor.dp(8), monitor.dp(8), 0);
                        content.addView(banner, params);
                        // The banner is stored so the next call's dismiss can remove it.
                        monitor.banner = banner;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A watch alert banner is on screen. */
    public boolean isAlertActive() {
        final WatchAlertBanner alerts = activity.views.watchAlertBanner;
        return alerts != null && alerts.banner != null;
    }

    public Activation getQsoRecord() {
        return ((ActivityBinding) activity.controllers.operationUi).currentQso();
    }

    /**
     * Uses 15 when unset. The stored value is passed through Coordinator.clamp with bounds 1 and
     * 60.
     */
    public int getPskWindowMinutes() {
        return Coordinator.clamp(activity.preferences.getInt("psk_window_minutes", 15), 1, 60);
    }

    /** The RF power setup the radio panel changes power through (RadioSetupPanel). */
    public RfPowerAdjuster getRadioCapabilities() {
        return activity.rfPowerSetup;
    }

    /** The station callsign as saved in the settings, upper case; "" when none is set. */
    public String stationCallsign() {
        return new SettingsStore(activity.preferences, -1, false).getCallsign();
    }

    /** The dial frequency the radio session last reported; 0 while no session is attached. */
    public long dialFrequencyHz() {
        final RadioSession session = activity.radioSession;
        return session == null ? 0L : session.frequency;
    }

    /** How long reports stay in the PSK Reporter window, in minutes: the same setting as getPskWindowMinutes. */
    public int reportRetention() {
        return getPskWindowMinutes();
    }

    /** Spots older than the PSK window, in minutes, are left out of the spot lists. */
    public int spotAgeLimit() {
        return getPskWindowMinutes();
    }

    /** The number of TX periods a QSO step is sent before it is given up. */
    public int txPeriod() {
        return ((ActivityBinding) activity.controllers.ui).qsoTxLimit();
    }

    /** The index of the current slot of the operating mode, counted from the epoch. */
    public int cycleIndex() {
        final FtMode mode = getCurrentMode();
        return (int) (getClockMillis() / (mode == null ? FtMode.FT8 : mode).slotMillis);
    }

    /**
     * The TX slot chosen in the slot spinner as its OperatorId ordinal (EVEN 0, ODD 1), or -1
     * while the spinner or its selection is missing.
     */
    public int currentSlot() {
        final Spinner spinner = activity.views.slotSpinner;
        final Object selected = spinner == null ? null : spinner.getSelectedItem();
        return selected instanceof OperatorId ? ((OperatorId) selected).ordinal() : -1;
    }

    /** Whether the auto-CQ worker is running. */
    public boolean cqActive() {
        final TxCoordinator tx = activity.txCoordinator;
        return tx != null && tx.worker.running;
    }

    /** The hunter may start only while the activity is up and the radio session is ready. */
    public boolean canOperate() {
        final RadioSession session = activity.radioSession;
        return !activity.shuttingDown && !activity.inBackground && session != null && session.isEnabled();
    }

    /** Marks the activity foreground or background (DeferredCleanup kind 12 sets background). */
    public void setForeground(boolean foreground) {
        activity.inBackground = !foreground;
    }

    /** The application foreground step's name for setForeground. */
    public void setVisible(boolean visible) {
        setForeground(visible);
    }

    /** The station context (call, grid, activation) that the heard-station list is drawn for. */
    public StationContext stationContext() {
        return activity.stationContext;
    }

    /** One line of decoder counters for the diagnostics report. */
    public String decoderSummary() {
        final app.belleto.app.Decoder decoder = activity.decoder;
        if (decoder == null) {
            return "Decoder: not started";
        }
        return "Decoder: decoded=" + decoder.decodeCount.get() + " timeouts=" + decoder.timeoutCount.get()
                + " failures=" + decoder.failureCount.get() + " cancelled=" + decoder.cancelCount.get()
                + " rejected=" + decoder.rejectCount.get() + " dropped=" + decoder.droppedTotal.get()
                + (decoder.closed ? " closed" : "");
    }

    /**
     * Stops what the TX coordinator holds: the claimed slot is released and the auto-CQ worker
     * stopped. Returns whether a transmission was scheduled or running when it was called.
     */
    public boolean stopTransmission(final String reason) {
        final TxCoordinator tx = activity.txCoordinator;
        if (tx == null) {
            return false;
        }
        final boolean scheduled = tx.isBusy();
        tx.clearOwner();
        tx.recordEvent("TX stopped for " + reason, false);
        if (scheduled) {
            logByKind("TX stopped: reason='" + reason + "'");
        }
        return scheduled;
    }

    /** Records when the logbook data last changed under the operator's hand (an import or restore). */
    public void recordTimestamp(final long millis) {
        activity.timestampMillis = millis;
    }

    public void notifyTxScheduled(final FtMode mode, final long slotStart, final int kind, final long lateCutoff) {
        logByKind("TX scheduled: mode=" + mode.label + " slot=" + QsoActionPanel.formatUtcTime(slotStart)
                + " kind=" + kind + " lateCutoff=" + QsoActionPanel.formatUtcTime(lateCutoff));
    }

    public void notifyCqStarted(final String callsign, final FtMode mode, final long slotStart, final int offsetHz) {
        logByKind("CQ started: call=" + callsign + " mode=" + mode.label + " slot="
                + QsoActionPanel.formatUtcTime(slotStart) + " offset=" + offsetHz + "Hz");
        refreshStatus();
    }

    /**
     * Switches the operating mode. Order matters: hold the mode guard, cancel pending TX, ask
     * the mode controller for the change, then on acceptance stop the run toggle, refresh panels, show the
     * message and run the phases in array order. A rejected request returns early and runs none of
     * the phases.
     */
    public void changeOperatingMode(final FtMode targetMode, final boolean activeRigRequestedIt) {
        final ActivityBinding context = (ActivityBinding) this.activity.controllers.ui;
        final MainActivityBridge bridge = context.bridge;
        final long now = context.now();
        // A null target falls back to FT8, so every later step, including the phases and the
        // notice, sees a non-null mode.
        final FtMode resolvedModeValue = targetMode == null ? FtMode.FT8 : targetMode;
        final FtModeController modeState = bridge.activity.modeState;
        final boolean activeOperation = modeState != null && modeState.active;
        // The guard is taken only while an operation is active; otaToken stays null otherwise, and
        // every release below is skipped with it.
        final ModeChangeGuard otaToken = activeOperation ? bridge.activity.modeGuard : null;
        if (otaToken != null) {
            otaToken.hold();
        }
        // Pending TX is cancelled before a change of mode is judged, so it stays cancelled even
        // when the change is rejected; the mode in force applied again (a redraw) leaves it alone.
        if (resolvedModeValue != bridge.getCurrentMode() || modeState != null && modeState.cwReceiveActive) {
            bridge.activity.txController.cancelPending();
        }
        final FrequencyChanger changer = bridge.activity.frequencyChanger;
        FrequencyChangeResult modeChange;
        // While a frequency change is running or pending, the request is refused with a
        // user-facing message instead of touching the mode controller.
        if (!changer.changing && !changer.pending) {
            final FtModeController state = changer.modeState;
            // Locks are taken slotLock, then bandLock, then modeLock. getBandInfo uses the same
            // order; keep both in step so the two paths cannot deadlock.
            synchronized (state.slotLock) {
                synchronized (state.bandLock) {
                    synchronized (state.modeLock) {
                        modeChange = state.changeMode(now, resolvedModeValue);
                    }
                }
            }
        } else {
            modeChange = new FrequencyChangeResult(false, false, false, false,
                    "Wait for the frequency change before changing FT mode.", "");
        }
        // On rejection the guard is released and any message is shown. An empty message shows
        // nothing.
        if (!modeChange.accepted) {
            if (otaToken != null) {
                otaToken.release();
            }
            if (!modeChange.message.isEmpty()) {
                context.showStatus(modeChange.message);
            }
            return;
        }
        if (activeOperation) {
            final OperationToggle controller = bridge.activity.views.operationToggle;
            if (controller != null) {
                controller.setRunning(false);
            }
        }
        final boolean candidateResetSlots = modeChange.entered;
        // The phases run in this order. SlotResetTask appears three times with variants 1, 2 and 0
        // around the BridgeTask and NoticeTask steps, so reordering the array changes when slot
        // state is reset relative to the notice.
        final Runnable[] phases = {
                new ModeApplyTask(bridge, resolvedModeValue, 0),
                new ModeApplyTask(bridge, resolvedModeValue, 1),
                new BridgeTask(bridge, 2),
                new SlotResetTask(candidateResetSlots, bridge, 1),
                new BridgeTask(bridge, 3),
                new NoticeTask(activeRigRequestedIt, bridge, resolvedModeValue),
                new SlotResetTask(candidateResetSlots, bridge, 2),
                new SlotResetTask(candidateResetSlots, bridge, 0)
        };
        // Every phase runs even if an earlier one fails; the first failure is rethrown at the end.
        Throwable failure = null;
        // Panels are refreshed and the spot timer reset only when the mode controller asked for a slot
        // reset.
        if (candidateResetSlots) {
            try {
                bridge.refreshOperatingPanels();
            } catch (RuntimeException | LinkageError throwable) {
                failure = throwable;
            }
        }
        if (candidateResetSlots) {
            try {
                if (bridge.getSpotSession() != null) {
                    bridge.getSpotSession().resetTimer();
                }
                bridge.logInfoToFile(
                        "Operating context transition: " + modeChange.logLine
                        + " qsoSuspended=" + modeChange.suspended
                        + " audioSlotsReset=" + modeChange.cleared
                );
            } catch (RuntimeException | LinkageError throwable) {
                // The identity check is needed because Throwable.addSuppressed throws
                // IllegalArgumentException when a throwable is passed to itself.
                if (failure == null) failure = throwable;
                else if (failure != throwable) failure.addSuppressed(throwable);
            }
        }
        try {
            if (!modeChange.message.isEmpty()) {
                context.showStatus(modeChange.message);
            }
        } catch (RuntimeException | LinkageError throwable) {
            if (failure == null) failure = throwable;
            else if (failure != throwable) failure.addSuppressed(throwable);
        }
        for (final Runnable phase : phases) {
            try {
                phase.run();
            } catch (RuntimeException | LinkageError throwable) {
                if (failure == null) failure = throwable;
                else if (failure != throwable) failure.addSuppressed(throwable);
            }
        }
        // Only RuntimeException and LinkageError are collected. Any other Error escapes at once
        // and skips the remaining phases.
        if (failure instanceof RuntimeException runtimeFailure) {
            throw runtimeFailure;
        }
        if (failure instanceof LinkageError error) {
            throw error;
        }
    }

    /** A radio controller is open on the session, so TX can be keyed. */
    public boolean hasActiveRadio() {
        final RadioSession session = activity.radioSession;
        return session != null && session.core.cache.transport != null;
    }

    public boolean isTxBusy() {
        return activity.txController.stopRequested || activity.txController.isTransmitting();
    }

    public SlotClock getSlotClock() {
        return SlotClock.instance();
    }

    public OperatorPanel getLotwService() {
        return (OperatorPanel) activity.controllers.lotw;
    }

    public OperatingSnapshot buildSnapshot() {
        final ActivityBinding context = (ActivityBinding) this.activity.controllers.ui;
        final long capturedEpochMillis = context.now();
        final MainActivityBridge bridge = context.bridge;
        final MainActivity activity = bridge.activity;
        // History is pruned at the same timestamp the snapshot records.
        activity.txHistory.pruneOlderThan(capturedEpochMillis);
        final String rigState = context.formatTime(capturedEpochMillis);
        final SessionSettings settings = activity.settings.sessionSettings();
        final SessionSnapshot session = new SessionSnapshot(settings.callsign, settings.grid, settings.powerWatts,
                settings.antenna, settings.rig, settings.location, settings.park, settings.notes);
        final long bandLowerEdgeHz = bridge.dialFrequencyHz();
        final ArrayList recentContacts = activity.txHistory.copyDecodes();
        final Activation currentQso = bridge.getQsoRecord();
        final OperatingSnapshot snapshot = new OperatingSnapshot();
        snapshot.nowMillis = capturedEpochMillis;
        snapshot.timeText = rigState;
        snapshot.session = session;
        snapshot.frequencyHz = bandLowerEdgeHz;
        snapshot.recentTransmits = recentContacts;
        snapshot.activeQso = currentQso;
        // What the operating cards show: the mode and TX slot, the QSO in progress, whether the
        // radio is ready and keyed, the CQ run, the hunter, what blocks a CQ and the assist level.
        snapshot.timing = getCurrentMode();
        snapshot.slot = (OperatorId) activity.views.slotSpinner.getSelectedItem();
        snapshot.cqSlot = snapshot.slot;
        snapshot.partnerCall = activity.qsoSession.callsign();
        snapshot.qsoState = activity.qsoSession.getState();
        snapshot.radioReady = hasActiveRadio();
        snapshot.transmitting = isTxBusy();
        snapshot.cqActive = activity.txCoordinator.worker.running;
        // A stopped run whose worker is still finishing its cycle is stopping.
        snapshot.cqStopping = !snapshot.cqActive && activity.txCoordinator.worker.isWorkerAlive();
        snapshot.maxCalls = RuntimeServiceHub.clamp(activity.preferences.getInt("cq_watchdog", 20), 1, 100);
        snapshot.callsMade = activity.txCoordinator.worker.completedCalls;
        final Hunter hunter = (Hunter) activity.controllers.hunter;
        snapshot.huntRunning = hunter.running;
        snapshot.huntTarget = hunter.currentCall;
        final ArrayList<String> blockers = new ArrayList<>();
        if (!snapshot.radioReady) {
            blockers.add("Radio not connected");
        }
        // The blockers the code names elsewhere: the TX audio status's and the decode workflow's.
        if (((ActivityBinding) activity.controllers.ui).selectedTxDevice() == null) {
            blockers.add("TX audio unavailable");
        }
        if (session.callsign == null || session.callsign.isEmpty()) {
            blockers.add("no station callsign");
        }
        snapshot.readiness = new Readiness(blockers, null, null);
        snapshot.status = new OperatingStatus("", activity.settings.loadAutomationLevel(), null, null, false);
        // No decode row is held selected for the QSO card.
        snapshot.selection = new CachedValue(null, -1L);
        return new OperatingSnapshot(snapshot);
    }

    /**
     * Draws the operating cards again from a fresh snapshot; the workspace card's follow-up list
     * (its "Candidates (n)") is the callers waiting in the station queue.
     */
    public void renderOperatingCards() {
        final OperatingCardRenderer cards = activity.views.operatingCards;
        if (cards != null) {
            final ArrayList<String> callers = new ArrayList<>();
            for (RadioQso caller : activity.queue.entries()) {
                callers.add(caller.callsign);
            }
            cards.render(false, buildSnapshot(), "", null, new Notice("", false), new ItemList(callers.size(), callers));
        }
    }

    public void refreshRadioState() {
        final ControllerSet controllers = activity.controllers;
        final ActivityBinding ui = (ActivityBinding) controllers.ui;
        final ActivityBinding operationUi = (ActivityBinding) controllers.operationUi;
        ui.post(new OperationTask(operationUi, 1));
    }

    public void refreshRadioDisplay() {
        final ControllerSet controllers = activity.controllers;
        final ActivityBinding ui = (ActivityBinding) controllers.ui;
        final ActivityBinding operationUi = (ActivityBinding) controllers.operationUi;
        ui.post(new OperationTask(operationUi, 2));
    }

    public void updateTxPowerControl(final int dbAmps, final boolean enabled) {
        final MainActivity activity = this.activity;
        final MainViewHolder v = activity.views;
        final WaterfallView styledControl = v.waterfall;
        if (styledControl != null) {
            // Both values are written only when they change, which avoids needless redraws.
            if (styledControl.txFrequency != dbAmps) styledControl.setTxFrequency(dbAmps);
            final WaterfallView current = v.waterfall;
            if (current.txFrequencyLocked != enabled) {
                current.txFrequencyLocked = enabled;
                current.invalidate();
            }
        }
        final Component dashboardControl = v.offsetEditor;
        if (dashboardControl != null) {
            // The text is rewritten only when it differs, since setText resets the cursor while
            // the user edits.
            if ((EditText) dashboardControl.editField != null
                    && !String.valueOf(dbAmps).contentEquals(((EditText) dashboardControl.editField).getText())) {
                ((EditText) dashboardControl.editField).setText(String.valueOf(dbAmps));
            }
            Component.setToggled((Button) v.offsetEditor.toggleButton, enabled);
        }
        ((AudioRouteSelector) activity.controllers.audioSelector).refresh();
    }

    public void clearSpotMarkers() {
        final MainActivity activity = this.activity;
        final WaterfallView spectrumView = activity.views.waterfall;
        if (spectrumView != null) {
            // The waterfall starts over under its own lock (rows, analysis and bitmap back to the
            // background) and redraws.
            spectrumView.clear();
        }
        // The shared pending spot is cleared only when an overlay exists.
        if (activity.spotOverlay != null) MainActivity.pendingSpot = null;
    }

    public void onTimeChanged(final long nanoSeconds) {
        final MainActivity activity = this.activity;
        ((ActivityBinding) activity.controllers.ui).post(new TimeTask(activity, nanoSeconds, 1));
    }

    public void onSlotChanged(final long secondsInSlot) {
        final MainActivity activity = this.activity;
        ((ActivityBinding) activity.controllers.ui).post(new TimeTask(activity, secondsInSlot, 0));
    }

    /**
     * Posts a POTA spot only if the built spot matches the armed reference and the state is armed
     * and not disabled. Nothing is posted while no spotter exists.
     */
    public void startPotaSpot() {
        final ActivityBinding context = (ActivityBinding) this.activity.controllers.operationUi;
        final PotaSpotter spotter = context.bridge.activity.potaSpotter;
        if (spotter != null) {
            final Activation qso = context.currentQso();
            final String callsign = context.bridge.stationCallsign();
            final long frequencyHz = context.bridge.dialFrequencyHz();
            final String mode = context.bridge.getCurrentMode().label;
            final PotaSpotState state = spotter.state;
            final PotaSpot spot = PotaSpotter.buildSpot(qso, callsign, frequencyHz, mode);
            synchronized (state) {
                if (!state.matches(spot) || !state.armed || state.disabled) {
                    return;
                }
                state.waiting = true;
                state.statusText = "Waiting to post";
                state.publish();
            }
            // The state is marked waiting under the lock. The post itself is made after the lock
            // is released. The first TX puts the auto-spotter's session on the air.
            synchronized (spotter.client) {
                spotter.client.spotOnAir = true;
            }
            spotter.client.maybePostSpot(spot);
        }
    }

    /**
     * Sends a QRT for a POTA activation. The spot state is always reset to Off first, even when no
     * QRT is sent.
     */
    public void sendPotaQrt(final Activation qso) {
        if (!ProgramId.POTA.equals(qso.program)) return;
        final MainActivity activity = this.activity;
        final PotaSpotter spotter = activity.potaSpotter;
        if (spotter == null) return;
        final String callsign = stationCallsign();
        final long frequencyHz = dialFrequencyHz();
        final String mode = ((ActivityBinding) this.activity.controllers.ui).currentMode().label;
        final MainActivity owner = this.activity;
        final MainActivityTask2 callback = new MainActivityTask2(owner, 7);
        final PotaSpotState state = spotter.state;
        final PotaSpot spot = PotaSpotter.buildSpot(qso, callsign, frequencyHz, mode);
        PotaSpot qrt;
        int revision;
        synchronized (state) {
            // Raising the revision marks earlier in-flight posts as stale. The value captured
            // below lets postQrt tell whether the state changed while it ran.
            state.revision++;
            // The spot counts as live only if all of these hold: a spot exists, the stored
            // reference is non-empty and equal to the spot's reference, and the state is armed,
            // waiting and not disabled.
            final boolean liveSpot = spot != null && !state.reference.isEmpty() && state.reference.equals(spot.reference)
                    && state.armed && state.waiting && !state.disabled;
            final PotaSpot last = state.lastSpot;
            state.reference = "";
            state.armed = false;
            state.waiting = false;
            state.posting = false;
            state.lastPostMillis = 0L;
            state.retryAtMillis = 0L;
            state.failed = false;
            state.error = "";
            state.statusText = "Off";
            state.publish();
            // Without a live spot, the user gets a notice and nothing is posted, but the reset
            // above has already taken effect.
            if (!liveSpot) {
                ((ActivityBinding) owner.controllers.ui).post(new NoticeTask(owner, "No live POTA spot required QRT.", false, 2));
                return;
            }
            try {
                // spot is non-null here because liveSpot required it. The QRT is built from the
                // last posted spot when there is one.
                if (last == null) {
                    qrt = new PotaSpot(spot.reference, spot.activator, spot.frequency, spot.modeName, "QRT");
                } else {
                    qrt = new PotaSpot(last.reference, last.activator, last.frequency, last.mode, "QRT");
                }
            } catch (RuntimeException e) {
                final String message = e.getMessage();
                final MainActivity target = callback.activity;
                ((ActivityBinding) target.controllers.ui).post(new NoticeTask(target, message, false, 2));
                return;
            }
            state.lastSpot = null;
            state.pendingQrt = qrt;
            state.statusText = "QRT pending";
            revision = state.revision;
            state.publish();
        }
        // This is a second, separate lock section. Other code may change the state between the two
        // sections, which is why the revision was captured.
        synchronized (state) {
            // A newer reset or QRT since the first section owns the state now; this QRT is stale.
            if (state.revision != revision) {
                return;
            }
            if (!spotter.client.network.app.isOnline()) {
                // While offline, the QRT stays pending and is retried 60,000 ms (one minute) after
                // the current clock time.
                state.retryAtMillis = spotter.client.clock.logger.nowMs() + 60000L;
                state.statusText = "QRT pending \u00b7 waiting for Internet";
                state.publish();
                ((ActivityBinding) owner.controllers.ui).post(new NoticeTask(owner, "Offline; POTA QRT queued for retry.", false, 2));
                return;
            }
            state.posting = true;
            state.statusText = "Posting QRT\u2026";
            state.publish();
        }
        // The auto-spotter posts the QRT as its own pending QRT, under its own generation, so its
        // worker does not drop the result as stale.
        final PotaAutoSpotter client = spotter.client;
        final int generation;
        synchronized (client) {
            client.pendingQrt = qrt;
            client.postInFlight = true;
            client.statusText = "Posting QRT\u2026";
            generation = client.generation;
        }
        // Posting happens outside the lock, so the network call never holds the spot state.
        client.postQrt(qrt, generation, callback);
    }

    /**
     * Turns spot monitoring on or off. The live stream also needs battery saver to be off, while
     * feeds and polling follow enabled alone.
     */
    public void setSpotMonitoring(final boolean enabled) {
        final MainActivity activity = this.activity;
        final SpotMonitor supervisor = activity.views.spotMonitor;
        if (supervisor == null) return;
        final PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        final boolean saver = power != null && power.isPowerSaveMode();
        if (enabled) {
            final SpotFeed feed = supervisor.primaryFeed;
            // The primary feed is refreshed only when idle and when its last fetch is absent or
            // complete, so an in-flight fetch is never started twice.
            if (!feed.stopped && !feed.loading) {
                final FetchResult lastFetch = feed.lastFetch;
                if (lastFetch == null || lastFetch.complete) {
                    feed.refreshNow();
                }
            }
        }
        final LiveSpotStream stream = supervisor.liveStream;
        final boolean streaming = enabled && !saver;
        if (!stream.closed) {
            // If the stream already has the wanted state and is streaming, it is only rescheduled.
            // A new connection is resumed only when none exists.
            if (stream.enabled == streaming) {
                if (streaming) {
                    stream.schedule();
                    if (stream.connection == null) {
                        stream.resume();
                    }
                }
            } else {
                stream.enabled = streaming;
                if (!streaming) {
                    stream.shutdown();
                } else {
                    final StreamClient client = stream.client;
                    final StreamListener listener = stream.listener;
                    client.onUpdate = listener::onUpdate;
                    final ObserverRegistry registry = stream.registry;
                    final StreamObserver observer = stream.observer;
                    if (observer != null) {
                        ((LinkedHashSet) registry.observers).add(observer);
                    }
                    stream.current = (StreamState) stream.registry.state;
                    // Reporting offline before the first schedule, then the real online state
                    // after it, means listeners always see a definite value.
                    stream.listener.setOnline(false);
                    stream.schedule();
                    stream.listener.setOnline(stream.isOnline());
                    try {
                        stream.connectivity = stream.context.getSystemService(ConnectivityManager.class);
                        if (stream.connectivity != null) {
                            final NetworkWatcher watcher = new NetworkWatcher(1, stream);
                            stream.networkCallback = watcher;
                            stream.connectivity.registerDefaultNetworkCallback(watcher, stream.handler);
                        }
                    } catch (RuntimeException | LinkageError e) {
                        stream.backoff.reset();
                        stream.listener.setOnline(false);
                        stream.reportFailure(e);
                    }
                    stream.resume();
                }
            }
        }
        // The supervisor runs its start or stop steps only on a real change. Re-enabling an
        // enabled supervisor only refreshes it.
        if (supervisor.active == enabled) {
            if (enabled) {
                supervisor.refresh();
            }
        } else {
            supervisor.active = enabled;
            final Runnable pollTask = supervisor.pollTask;
            if (!enabled) {
                if (pollTask != null) {
                    supervisor.scheduler.cancel(pollTask);
                }
                supervisor.primaryFeed.stop();
                supervisor.secondaryFeed.stop();
                final ReportFeed reportFeed = supervisor.reportFeed;
                if (reportFeed != null) {
                    reportFeed.stop();
                }
                final RefreshLoop loop = supervisor.refreshLoop;
                if (loop != null && !loop.closed && loop.running) {
                    loop.running = false;
                    loop.stop();
                }
            } else {
                if (supervisor.pendingQuery != null) {
                    supervisor.runPendingQuery();
                }
                final FeedTask feedTask = supervisor.feedTask;
                if (supervisor.session != null && feedTask != null) {
                    feedTask.run();
                }
                final StreamTask streamTask = supervisor.streamTask;
                if (supervisor.session != null && streamTask != null) {
                    streamTask.run();
                }
                final RefreshLoop loop = supervisor.refreshLoop;
                if (loop != null && !loop.closed && !loop.running) {
                    loop.running = true;
                    loop.start(false);
                }
                supervisor.refresh();
                if (pollTask != null) {
                    // After a start, polling repeats on a 60,000 ms (one minute) delay.
                    supervisor.scheduler.schedule(pollTask, 60000L);
                }
            }
        }
    }

    /**
     * Arms or disarms spotting for an activation. A missing spotter, a null QSO or a
     * non-activation kind leaves the state untouched.
     */
    public void armPotaSpot(final Activation qso, final boolean automaticQrt) {
        if (this.activity.potaSpotter == null) return;
        if (qso == null) return;
        if (!qso.isActivation()) return;
        final PotaSpotState state = this.activity.potaSpotter.state;
        // The park the activation's spots carry, which startPotaSpot and sendPotaQrt match.
        final String sessionId = PotaSpotter.potaReference(qso);
        // Arming needs POTA, an ongoing session and automatic QRT. In every other case the state
        // is still reset, with status "Off".
        final boolean armed = ProgramId.POTA.equals(qso.program) && qso.isOngoing() && automaticQrt;
        synchronized (state) {
            state.revision++;
            state.reference = PotaSpotState.normalizeReference(sessionId);
            state.armed = armed;
            state.waiting = false;
            state.posting = false;
            state.lastPostMillis = 0L;
            state.retryAtMillis = 0L;
            state.failed = false;
            state.error = "";
            state.lastSpot = null;
            state.statusText = armed ? "Armed \u00b7 waiting for first TX" : "Off";
            state.publish();
        }
        // The auto-spotter posts for the station's call; it waits off the air until the first TX. A
        // queued QRT stays queued.
        final PotaAutoSpotter client = this.activity.potaSpotter.client;
        client.startSession(stationCallsign(), armed, false, 0L, "", client.pendingQrt);
    }

    public void refreshOperatingPanels() { ((Coordinator) activity.controllers.coordinator).refreshPanels(); }

    public String getRadioState() { return ((ActivityBinding) activity.controllers.ui).radioState(); }

    /**
     * Returns "none" for an empty array or one holding only nulls.
     */
    public String describeAudioDevices(final AudioDeviceInfo[] devices) {
        if (devices.length != 0) {
            final StringBuilder builder = new StringBuilder();
            for (AudioDeviceInfo device : devices) {
                if (device != null) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(AlignmentWindow.describeDevice(device));
                }
            }
            if (builder.length() != 0) {
                return builder.toString();
            }
        }
        return "none";
    }

    public void showToast(final String message, final boolean longDuration) {
        Toast.makeText(
                activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
        ).show();
    }

    public void showShortToast(final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a text report of the retained TX slots, oldest first, with per-outcome counts and a
     * line per slot.
     */
    public String buildTxSlotReport() {
        // The slot evidence is the TX coordinator's opportunity log; its watchdog observes the
        // slots, and the watchdog's post count is the observer gap figure of the summary.
        final TxCoordinator coordinator = activity.txController.coordinator;
        final RetryScheduler slotLog = coordinator.stats;
        final IdleWatcher observer = coordinator.watchdog;
        final long observerGaps;
        if (observer == null) {
            observerGaps = 0L;
        } else {
            observerGaps = observer.postCount.get();
        }
        final StringBuilder report = new StringBuilder(TxFormatter.describeSummary(slotLog, observerGaps)).append("\n");
        List records;
        synchronized (slotLog) {
            // The cap always works out to 64. The "/64" in the summary text must match it.
            int remaining = Math.max(0, Math.min(64, 256));
            final ArrayDeque newestLast = new ArrayDeque<>();
            // Walking newest to oldest and using addFirst keeps the 64 newest records in
            // oldest-first order.
            final ListIterator iterator = slotLog.recentResults.listIterator(slotLog.recentResults.size());
            while (remaining > 0 && iterator.hasPrevious()) {
                final TxOpportunity entry = (TxOpportunity) iterator.previous();
                // Missing records are skipped and do not use up the cap.
                if (entry == null) {
                    continue;
                }
                newestLast.addFirst(entry);
                remaining--;
            }
            final ArrayList copy = new ArrayList<>(newestLast.size());
            for (Object record : newestLast) {
                Objects.requireNonNull(record);
                copy.add(record);
            }
            records = Collections.unmodifiableList(copy);
        }
        // Capacity is sized at 160 chars per record plus 256. For 64 records that is 10,496.
        final StringBuilder details = new StringBuilder(records.size() * 160 + 256);
        int provenEligible = 0;
        int audioSubmitted = 0;
        int attemptedNoAudio = 0;
        int attemptedUnconfirmed = 0;
        int eligibleUnreserved = 0;
        int unknownCount = 0;
        int operatorIntent = 0;
        int heldOrWaiting = 0;
        for (TxOpportunity record : (List<TxOpportunity>) records) {
            final TxOutcome outcome = record.outcome;
            // Coverage counts as complete only if the slot was watched to its end and is neither
            // gapped nor truncated at the attempt cap. Only complete slots count toward provenEligible.
            final boolean complete = record.coverage && !record.observationGap && !record.attemptOverflow;
            if (complete && (outcome == TxOutcome.AUDIO_SUBMITTED || outcome == TxOutcome.ATTEMPTED_UNCONFIRMED
                    || outcome == TxOutcome.ATTEMPTED_NO_AUDIO || outcome == TxOutcome.ELIGIBLE_UNRESERVED)) {
                provenEligible++;
            }
            // The counts are keyed on TxOutcome ordinals. Reordering that enum silently moves
            // outcomes between buckets.
            switch (outcome.ordinal()) {
                case 0:
                    audioSubmitted++;
                    break;
                case 1:
                    attemptedNoAudio++;
                    break;
                case 2:
                    attemptedUnconfirmed++;
                    break;
                case 3:
                    eligibleUnreserved++;
                    break;
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                    heldOrWaiting++;
                    break;
                case 6:
                case 7:
                    operatorIntent++;
                    break;
                case 11:
                    unknownCount++;
                    break;
                default:
                    break;
            }
            details.append("\nTX_SLOT|source=");
            details.append(record.opportunity.kind);
            details.append("|mode=");
            details.append(record.opportunity.source);
            details.append("|slot=");
            details.append(record.opportunity.minTime);
            details.append("|generation=");
            details.append(record.opportunity.maxTime);
            details.append("|transaction=");
            details.append(record.opportunity.transactionId);
            details.append("|outcome=");
            details.append(outcome);
            details.append("|attempts=");
            details.append(record.attempts);
            details.append("|coverage=");
            details.append(complete ? "complete" : "incomplete");
            details.append("|version=");
            details.append(record.version);
        }
        final StringBuilder summary = new StringBuilder("TX slot report: retained=");
        summary.append(records.size());
        summary.append("/64, provenEligible=");
        summary.append(provenEligible);
        summary.append(", audioSubmitted=");
        summary.append(audioSubmitted);
        summary.append(", attemptedNoAudio=");
        summary.append(attemptedNoAudio);
        summary.append(", attemptedUnconfirmed=");
        summary.append(attemptedUnconfirmed);
        summary.append(", eligibleUnreserved=");
        summary.append(eligibleUnreserved);
        summary.append(", unknown=");
        summary.append(unknownCount);
        summary.append(", operatorIntent=");
        summary.append(operatorIntent);
        summary.append(", heldOrWaiting=");
        summary.append(heldOrWaiting);
        summary.append(", lostEvidence=");
        long lostEvidence;
        // lostEvidence is read under the same slotLog lock as the entries, but in a later section,
        // so it may reflect entries added after the copy.
        synchronized (slotLog) {
            lostEvidence = slotLog.droppedCount;
        }
        summary.append(lostEvidence);
        TextUtil.appendAll(summary, ", observerGaps=", String.valueOf(observerGaps),
                "; counts cover retained observed slots only. QSO source does not establish operator versus automation origin. Audio submitted is not RF proof. An eligible unreserved slot is a possible app admission miss, not a proven late or absent RF transmission. Late reserved attempts need their separate TX_WINDOW terminal timing and cause evidence. Attempted no-audio means all recorded attempts terminated without submitted samples; it does not establish why.");
        return report.append(summary.append((Object) details).toString()).toString();
    }

    /**
     * Offers ADIF export for a session's contacts. In-memory contacts are merged with stored ones
     * before the dialog is shown.
     */
    public void promptAdifExport(Activation qso, ArrayList contacts) {
        final SessionCoordinator coordinator = this.activity.activationExport;
        final Activity activity = (Activity) coordinator.host;
        final MainActivity controller = ((MainActivityBridge) coordinator.peer).activity;

        if (qso == null || !qso.hasSession()) return;

        final ActivityKind mode = qso.kind;
        final String sessionId = qso.sessionId;
        // The stored contacts are the QSOs the logbook has persisted.
        final List storedQsos = new ArrayList<>();
        for (Object stored : ((ActivityBinding) controller.controllers.ui).snapshotQsos()) {
            storedQsos.add(new StoredContact((QsoRecord2) stored));
        }
        final LinkedHashMap byKey = new LinkedHashMap<>();
        final HashSet seenIds = new HashSet<>();
        // A null or blank session id yields an empty list, so only the "no QSOs" toast is shown.
        final String session = sessionId == null ? "" : sessionId.trim();
        CountedResult wrappers;
        if (session.isEmpty()) {
            wrappers = new CountedResult(0, Collections.EMPTY_LIST);
        } else {
            // Contacts are de-duplicated first by id, then by dedupeKey with first-wins. In-memory
            // contacts are added before stored ones, so they win a key tie.
            for (int i = 0; i < contacts.size(); i++) {
                final QsoRecord2 contact = (QsoRecord2) contacts.get(i);
                if (contact != null && session.equals(contact.activitySessionId) && seenIds.add(contact.id)) {
                    byKey.putIfAbsent(contact.dedupeKey(), contact);
                }
            }
            final ArrayList stored = AppUtils.matchingSession(storedQsos, session);
            for (int i = 0; i < stored.size(); i++) {
                final QsoRecord2 contact = ((StoredContact) stored.get(i)).contact;
                if (seenIds.add(contact.id)) {
                    byKey.putIfAbsent(contact.dedupeKey(), contact);
                }
            }
            // The count passed on is the number of stored matching rows, before de-duplication. It
            // feeds only the pending warning, which is omitted when the count is 0.
            wrappers = new CountedResult(stored.size(), new ArrayList<>(byKey.values()));
        }
        final int pendingContacts = wrappers.count;
        final ArrayList activationContacts = new ArrayList<>((List) wrappers.value);

        if (activationContacts.isEmpty()) {
            final String message =
                    "Activation export prompt skipped: activity=" + (mode != null ? mode.label : "NORMAL")
                            + " session=" + sessionId + " qsos=0";
            ((ActivityBinding) controller.controllers.ui).log(message);
            Toast.makeText(
                    activity,
                    R.string.activation_no_qsos_to_export,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The message pluralises on the merged size: 1 gives "QSO", 2 gives "QSOs".
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.activation_export_completed_title)
                .setMessage(
                        qso.summary()
                                + " · " + activationContacts.size()
                                + " QSO" + (activationContacts.size() == 1 ? "" : "s")
                                + (pendingContacts == 0 ? "" : "\n\n" + activity.getString(R.string.activation_export_pending_warning, pendingContacts))
                                + "\n\nExport this activation as an ADIF log now?"
                )
                .setPositiveButton(
                        R.string.action_export_adif,
                        new DialogClickListener2(1, coordinator, activationContacts)
                ).setNegativeButton(
                        R.string.action_not_now,
                        new DialogClickListener2(2, coordinator, qso)
                ).create();

        dialog.setOnShowListener(new DialogShowAction(coordinator, dialog, 0));

        dialog.show();
        ((Coordinator) controller.controllers.coordinator).showDialog(dialog);
        ((ActivityBinding) controller.controllers.ui).log(
                "Activation ADIF export prompted: activity="
                        + (mode != null ? mode.label : "NORMAL")
                        + " session=" + sessionId
                        + " qsos=" + activationContacts.size()
        );
    }

    /**
     * Devices are matched by getId. A null device never matches.
     */
    public boolean isSameAudioDevice(final AudioDeviceInfo[] devices, final AudioDeviceInfo device) {
        if (device != null) {
            for (AudioDeviceInfo candidate : devices) {
                if (candidate != null && device.getId() == candidate.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ServiceLink getClublogService() {
        return (ServiceLink) activity.controllers.clublog;
    }

    public String getUsbDeviceId(final UsbDevice device) {
        return ActivityBinding.deviceKey(device);
    }

    public String getUsbDeviceKey(final UsbDevice device) {
        return ActivityBinding.deviceKey(device);
    }

    /**
     * Attachment is tested by device key, not by UsbDevice instance. It returns false when
     * capabilities, the device or the manager is missing.
     */
    public boolean isUsbDeviceAttached(final UsbDevice device) {
        final DeviceCapabilities capabilities = activity.deviceCapabilities;
        if (capabilities == null) return false;
        final UsbManager usbManager = activity.usbManager;
        if (device == null || usbManager == null) return false;
        final ArrayList attachedAudioDevices = new ArrayList<>();
        for (final UsbDevice attachedDevice : usbManager.getDeviceList().values()) {
            attachedAudioDevices.add(getUsbDeviceId(attachedDevice));
        }
        return attachedAudioDevices.contains(getUsbDeviceId(device));
    }

    /**
     * Arms post-TX receive only if the TX that started it is still current and not keyed. A
     * request from an older TX is dropped.
     */
    public void armPostTxRx(
            final FtMode mode,
            final long frequencyHz,
            final int interval,
            final long initiationNanos
    ) {
        final Coordinator context = (Coordinator) activity.controllers.coordinator;
        final TxController radio = ((MainActivityBridge) context.target).activity.txController;
        long windowNanos = -1L;
        // Interval 3 is checked against txGeneration. Every other interval is checked against the
        // keying generation and armed with 2.
        if (interval == 3) {
            synchronized (radio) {
                if (radio.txGeneration == initiationNanos && !radio.keying.isKeyed()) {
                    windowNanos = radio.rxArm.arm(mode, frequencyHz, 3);
                }
            }
        } else {
            synchronized (radio) {
                if (radio.keying.generation() == initiationNanos && !radio.keying.isKeyed()) {
                    windowNanos = radio.rxArm.arm(mode, frequencyHz, 2);
                }
            }
        }
        // Nothing is logged when no window was armed: the -1 default, or any negative result from
        // arm.
        if (windowNanos < 0L) return;
        final MainActivityBridge target = (MainActivityBridge) context.target;
        final String message =
                "Post-TX RX armed: mode=" + mode.label
                + " window=" + DateFormatters.formatLong(windowNanos);
        ((StatusCoordinator) target.activity.controllers.status).appendLog(message, true);
    }

    public void saveLastCall(final ActivityKind modeFamily, final AwardProgram workflow) {
        storeLastCall(SessionCoordinator.lastCallKey(modeFamily, workflow));
    }

    /**
     * The activity start names its program by key and its reference: each program and reference
     * keeps its own last call.
     */
    public void saveLastCall(final String programKey, final String reference) {
        if (programKey == null || programKey.isEmpty() || reference == null || reference.isEmpty()) {
            storeLastCall("");
            return;
        }
        storeLastCall("last_call_" + programKey.toLowerCase(Locale.US) + "_" + reference.toUpperCase(Locale.US));
    }

    private void storeLastCall(final String key) {
        final SessionCoordinator coordinator = activity.lastCallStore;
        final CharSequence text = (CharSequence) ((TextSupplier) coordinator.peer).getText();
        // Upper-casing with Locale.US keeps the result independent of the device locale. An empty
        // call or an empty key stores nothing.
        final String call = text == null ? "" : text.toString().trim().toUpperCase(Locale.US);
        if (call.isEmpty()) return;
        final Coordinator store = (Coordinator) coordinator.host;
        if (!key.isEmpty()) {
            ((SharedPreferences) store.target).edit().putString(key, Coordinator.escape(call)).apply();
        }
    }

    /**
     * Drains every queued TX offset under the lock and applies them outside it. The items are
     * taken even when applying fails and are not re-queued.
     */
    public boolean applyDeferredTxOffset(final String reason) {
        final StatusCoordinator offsets = (StatusCoordinator) activity.controllers.status;
        final SyncList pending = offsets.pendingOffsets;
        List queued;
        synchronized (pending) {
            if (pending.items.isEmpty()) {
                queued = Collections.EMPTY_LIST;
            } else {
                final ArrayList copy = new ArrayList<>(pending.items);
                pending.items.clear();
                queued = Collections.unmodifiableList(copy);
            }
        }
        if (queued.isEmpty()) {
            return false;
        }
        // The toast and status are shown only when the offsets were applied. The return value
        // tells the caller the same.
        final boolean applied = offsets.applyOffsets(reason, queued, false);
        if (applied) {
            final MainActivityBridge notifier = (MainActivityBridge) offsets.notifier;
            final String toast = "TX offset updated for the next transmit: " + offsets.txOffsetHz() + " Hz";
            final Toast shown = Toast.makeText(notifier.activity, toast, Toast.LENGTH_SHORT);
            notifier.activity.txOffsetToast = shown;
            shown.show();
            final MainActivityBridge logger = (MainActivityBridge) offsets.notifier;
            final String status = "Deferred TX offset applied: " + offsets.txOffsetHz() + " Hz.";
            ((ActivityBinding) logger.activity.controllers.ui).showStatus(status);
        }
        return applied;
    }

    public void stopOperating() {
        final ControllerSet context = activity.controllers;
        ((ActivityBinding) context.operationUi).stop();
        ((StatusCoordinator) context.status).refreshControls();
    }

    public void resumeOperating() {
        ((StatusCoordinator) activity.controllers.status).refresh();
    }

    /** The radio session stops being ready; its controller stays open for the next start. */
    public void stopRadioSession() {
        final RadioSession session = activity.radioSession;
        if (session != null) {
            session.stop(false);
        }
    }

    public void stopRadioPolling() {
        ((Coordinator) activity.controllers.coordinator).stopPolling();
    }

    /**
     * Shows a progress dialog over the activity and hands back its handle: a spinner when
     * indeterminate, else a bar from 0 to max. Nothing is shown while the activity is finishing;
     * the handle is returned all the same, so closeProgress stays safe to call.
     */
    public ProgressHandle openProgress(final String title, final String message, final int max,
            final boolean indeterminate, final boolean cancelable, final String tag) {
        final ProgressRequest request = new ProgressRequest(title, message, max, indeterminate, cancelable, tag);
        final ProgressBar bar = new ProgressBar(activity, null, indeterminate
                ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            bar.setMax(request.max);
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(request.title)
                .setMessage(request.message)
                .setView(bar)
                .setCancelable(cancelable)
                .create();
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
        return new ProgressHandle(dialog, request);
    }

    /** Closes the dialog once; a non-empty closing message is shown as a status line. */
    public void closeProgress(final ProgressHandle handle, final String message) {
        if (handle != null) {
            handle.close();
        }
        if (message != null && !message.isEmpty()) {
            showStatus(message);
        }
    }

    // Teardown steps that HostAction runs while the activity goes away.

    /** Stops Hunter; a call it has in progress is cancelled with it. */
    public void stopHunter() {
        final ControllerSet controllers = activity.controllers;
        final Hunter hunter = controllers == null ? null : (Hunter) controllers.hunter;
        if (hunter != null) {
            hunter.stopHunting();
        }
    }

    /** From here on, work that finishes late sees the activity as shutting down. */
    public void markDestroying() {
        activity.shuttingDown = true;
    }

    /** The TX safety stop alert is dismissed and reset, so no dialog outlives the window. */
    public void closeSafetyAlerts() {
        activity.transmitStopAlert.close();
    }

    /** Stops the slot analysis and closes its dialog. */
    public void closeAudioSlotFinder() {
        final AudioSlotFinder finder = activity.audioSlotFinder;
        if (finder != null) {
            finder.close();
        }
    }

    /** The QSO dialog the coordinator tracks is dismissed; the QSO itself stays with its session. */
    public void closeQsoInteraction() {
        final ControllerSet controllers = activity.controllers;
        final Coordinator coordinator = controllers == null ? null : (Coordinator) controllers.coordinator;
        if (coordinator != null) {
            coordinator.showDialog(null);
        }
    }

    /** The watch banner and the watch confirmation overlay go with the window. */
    public void closeWatchUi() {
        pauseWatch();
        final WatchAlertOverlay overlay = activity.views.alertOverlay;
        if (overlay != null) {
            overlay.close();
        }
    }

    /** A watch alert shown before the pause is stale on return, so its banner is taken down. */
    public void pauseWatch() {
        final WatchAlertBanner banner = activity.views.watchAlertBanner;
        if (banner != null) {
            banner.dismiss();
        }
    }

    /** Analysis results that finish after this are dropped instead of drawn into a dead view. */
    public void dismissWaterfall() {
        final WaterfallView waterfall = activity.views.queueView;
        if (waterfall != null) {
            waterfall.disposed = true;
        }
    }

    /** Cancels the "TX offset updated" toast so it does not linger over the next window. */
    public void clearTxOffsetToast() {
        final Toast toast = activity.txOffsetToast;
        activity.txOffsetToast = null;
        if (toast != null) {
            toast.cancel();
        }
    }

    /** A CQ-response auto-start that was authorized but not started is dropped. */
    public void clearCqResponse() {
        final TimedFlag pending = activity.cqResponse;
        activity.cqResponse = null;
        if (pending != null) {
            logByKind("CQ response auto-start authorization cleared: reason='activity closed' pending="
                    + pending.enabled + " cqWindow=" + QsoActionPanel.formatUtcTime(pending.timestamp));
        }
    }

    /** A closeout retry queued for an inbound caller is forgotten. */
    public void clearInboundCloseoutRetry() {
        final String call = activity.inboundCloseoutRetry;
        activity.inboundCloseoutRetry = "";
        if (call != null && !call.isEmpty()) {
            logByKind("Inbound closeout retry cleared: call=" + call + " reason=activity closed");
        }
    }

    /** The open CQ response window is used up, so no answer arriving later starts a QSO. */
    public void consumeCqResponseWindow() {
        final long window = activity.cqResponseWindow;
        activity.cqResponseWindow = -1L;
        if (window >= 0L) {
            logByKind("CQ response window consumed: window=" + QsoActionPanel.formatUtcTime(window));
        }
    }

    /** On a configuration change the waterfall picture is kept for the recreated activity. */
    public void retainWaterfall() {
        final WaterfallView waterfall = activity.views.queueView;
        MainActivity.retainedWaterfall = waterfall == null ? null : waterfall.bitmap;
    }

    /** When the activity finishes for good, no waterfall picture is carried over. */
    public void clearWaterfall() {
        MainActivity.retainedWaterfall = null;
    }

    /**
     * Last of the teardown steps: the runtime is closed, and kept for the next activity when the
     * window only goes away for a configuration change.
     */
    public void closeRuntime() {
        // Late work checks the gate before it starts, so it is closed before the runtime goes.
        activity.runtimeGate.stop();
        final RadioSession runtime = activity.syncSession.runtime;
        if (runtime != null) {
            // The registry's radio step closes it, keeping it for the next activity (retain).
            runtime.retained = activity.isChangingConfigurations();
        }
        // Then the runtime's own shutdown steps (receive loop, recorder, decoder, radio and the rest) run.
        activity.shutdownRegistry.close();
    }

    public void closeStationOnboarding() {
        dismissControllerDialog(activity.stationOnboarding);
    }

    /**
     * The RX audio level shows in the main panel, so refreshing the meter redraws that panel's
     * status.
     */
    public MainPanelController getAudioMeter() {
        return (MainPanelController) activity.components.panel;
    }

    /**
     * The workspace's readiness entry: shows what stands between the station and operating (the
     * activity binding's readiness form: blockers, then warnings) in a dialog that is kept as
     * readinessWizard until it is closed. An open one is closed first.
     */
    public void showReadinessWizard() {
        closeReadinessWizard();
        final ExchangeBuilder readiness = ((ActivityBinding) activity.controllers.ui).getReadiness();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.readiness_title)
                .setMessage(readiness.readinessMessage())
                .setPositiveButton(android.R.string.ok, null)
                .create();
        activity.readinessWizard = new RadioOperatingController(null, null, null, null, dialog);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    public void closeReadinessWizard() {
        dismissControllerDialog(activity.readinessWizard);
    }

    /**
     * The station page's Diagnostics button: builds the diagnostics report and offers to save it on
     * the device or share it (TaskRunnable5 kind 7, which shows one such choice at a time).
     */
    public void showDiagnostics() {
        postToUi(new TaskRunnable5(7, new ReceiveHostAdapter(activity, 0)));
    }

    /** The onboarding and readiness dialogs keep the dialog they show in fifth. */
    private static void dismissControllerDialog(final RadioOperatingController controller) {
        if (controller != null && controller.fifth instanceof AlertDialog dialog) {
            controller.fifth = null;
            dialog.dismiss();
        }
    }

    public void closeLogbookUi() {
        final DialogManager dialogs = activity.views.logbookDialogs;
        if (dialogs != null) {
            dialogs.close();
        }
    }

    public void closeMainMenu() {
        final SpotsController menu = activity.views.menuController;
        if (menu != null) {
            menu.dismissOptionsMenu();
        }
    }

    // Pause and teardown steps that LifecycleAction runs on the radio work.

    /** Raises the TX hold flag, so nothing new is keyed until it is cleared on return. */
    public void holdTx() {
        final TxCoordinator coordinator = activity.txCoordinator;
        if (coordinator != null) {
            coordinator.raiseFlag();
        }
    }

    /** The radio link stops counting as ready; closeRuntime closes the controller afterwards. */
    public void invalidateConnection() {
        final RadioSession session = activity.radioSession;
        if (session != null) {
            session.stop(false);
        }
    }

    /** Stops the auto-CQ worker. */
    public void stopCq() {
        final TxCoordinator coordinator = activity.txCoordinator;
        if (coordinator != null) {
            coordinator.recordEvent("Application paused", false);
        }
    }

    /** Closes the transmit scope, which runs its pending cleanup and unkeys the radio. */
    public void abortTx() {
        final QsoTransmitter transmitter = activity.qsoTransmitter;
        if (transmitter != null) {
            transmitter.close();
        }
    }

    public void pauseSpotsScreen() {
        final SpotsController spots = activity.spotsController;
        if (spots != null) {
            spots.dismissAll();
        }
    }

    /**
     * The station callsign is saved on focus loss, which a pause does not deliver, so a callsign
     * still being typed is saved here.
     */
    public void persistStation() {
        final EditText callsignEdit = activity.views.callsignEdit;
        final SettingsStore store = activity.radioStore;
        if (callsignEdit != null && store != null && callsignEdit.hasFocus()) {
            store.saveStationInfo(callsignEdit.getText().toString(), store.getGrid(), store.getOperatingJurisdiction());
        }
    }

    /**
     * The manual 73 queued by the operator ("73 to X queued; Stop QSO to cancel") is dropped, so it
     * cannot go out while the activity is away; the QSO's state and sequence stay as they are.
     */
    public void cancelManual73() {
        final QsoSession session = activity.qsoSession;
        if (session != null && session.isStopped()) {
            session.resetSession();
            logInfoToFile("Manual 73 cancelled: application paused");
        }
    }

    /**
     * GPS updates stop while the activity is paused; the pause time is kept so the resume check
     * can tell whether the fix went stale meanwhile.
     */
    public void pauseClock() {
        final ClockOwnerRef holder = activity.clockHolder;
        if (holder == null) return;
        final OperatorPanel tracker = holder.service.gnssTracker;
        long now;
        // Same monotonic fallback as the resume check, so now - pausedAt stays meaningful.
        try {
            now = android.os.SystemClock.elapsedRealtime();
        } catch (final RuntimeException e) {
            now = System.nanoTime() / 1000000L;
        }
        tracker.stopGpsUpdates();
        final GnssState gnss = (GnssState) tracker.status;
        synchronized (gnss) {
            gnss.pausedAt = now;
        }
    }

    /** TX is held back while the coordinator carries an active busy status. */
    public boolean isBlocked() {
        final TxCoordinator coordinator = activity.txCoordinator;
        return coordinator != null && coordinator.currentStatus().flag;
    }

    /** The radio session reports its link ready. */
    public boolean isReady() {
        final RadioSession session = activity.radioSession;
        return session != null && session.isEnabled();
    }

    /** The newest transmit window, which collects the PSK Reporter reports that heard it. */
    public TransmitWindow latestDecode() {
        final MessageLog buffer = activity.spotBuffer;
        if (buffer == null) return null;
        synchronized (buffer) {
            final ArrayList items = buffer.items;
            return items.isEmpty() ? null : (TransmitWindow) items.get(items.size() - 1);
        }
    }

    /** After a pending QSO changed, its list is rebuilt from the repository and redrawn. */
    public void refreshPending() {
        refreshPendingQsos(getClockMillis());
        refreshOperatingPanels();
    }

    /** A failed spot poll is posted as a notice naming the poll. */
    public void notifyPollFailure(final String source) {
        activity.uiPoster.post(new ActivityMessageTask(activity, source + " failed", 5));
    }

    /** Spot polls run on the executor; the spots panel and status are redrawn on the UI thread. */
    public void refreshSpotStatus() {
        postToUi(this::redrawSpots);
    }

    private void redrawSpots() {
        final SpotsController spots = activity.spotsController;
        if (spots != null) {
            spots.updateSpotsPanel();
        }
        refreshOperating();
    }

    /** New SOTA spots: the stations' spot marks are rebuilt for that time, then the panel. */
    public void onSotaSpotsUpdated(final long now) {
        activity.logbook.refreshSpots(now);
        refreshSpotStatus();
    }

    /** New POTA spots: the stations' spot marks are rebuilt for that time, then the panel. */
    public void onPotaSpotsUpdated(final long now) {
        activity.logbook.refreshSpots(now);
        refreshSpotStatus();
    }

    /** WWFF spots carry no station marks; only the panel is redrawn. */
    public void onWwffSpotsUpdated() {
        refreshSpotStatus();
    }

    /** Formats distances in the units of getCapabilities(); its name keys the panel state. */
    public DistanceFormatter distanceFormatter() {
        return getCapabilities();
    }

    /** The running Hunter, or null before the runtime attaches one. */
    public Hunter hunterSession() {
        final ControllerSet controllers = activity.controllers;
        return controllers == null ? null : (Hunter) controllers.hunter;
    }

    /** The distance and height units the panels show, from the device's region. */
    public MeasurementSystem getCapabilities() {
        return MeasurementSystem.current();
    }

    public void refreshOperating() {
        ((StatusCoordinator) activity.controllers.status).refresh();
        // The radio panel's RF power section follows the radio's last RF power readback.
        postToUi(() -> activity.views.radioWorkspace.bindState((SpotReport) activity.rfPowerSetup.state));
    }

    // The names below are the ones the subsystems call; each routes to the same controller as
    // the method beside it.
    public void refreshOperatingView() { refreshOperating(); }

    public void refreshStatus() { ((StatusCoordinator) activity.controllers.status).refresh(); }

    /** Whether an operation (a transmission) is running or being stopped, as the UI binding sees it. */
    public boolean currentState() { return ((ActivityBinding) activity.session.host).currentState(); }

    /**
     * Shows the operating state again after the settings changed: the radio state is redrawn, and
     * the controls too while nothing transmits.
     */
    public void applyState(boolean transmitting) { ((ActivityBinding) activity.session.host).refreshState(transmitting); }

    /**
     * The rules a reply to a queued station is built by: the current activation (its program and
     * session decide the exchange), as the queue's logged-QSO lookup takes it.
     */
    public Activation replyPolicy() { return getQsoRecord(); }

    public void refreshStatusBar() { ((StatusCoordinator) activity.controllers.status).refresh(); }

    public void refreshControls() { ((StatusCoordinator) activity.controllers.status).refreshControls(); }

    public void refreshDisplay() { refreshRadioDisplay(); }

    public void refreshUi() {
        activity.uiRevision++;
        refreshOperatingPanels();
    }

    public long nowMillis() { return getClockMillis(); }

    public long currentTime() { return getClockMillis(); }

    public FtMode currentMode() { return getCurrentMode(); }

    public Band currentBand() { return getCurrentBand(); }

    public Band getBand() { return getCurrentBand(); }

    public SpotSession spotSession() { return getSpotSession(); }

    public String usbDeviceKey(final UsbDevice device) { return getUsbDeviceKey(device); }

    /** Posts to the main thread; false once the activity is shutting down or its looper quit. */
    public boolean post(final Runnable task) {
        if (activity.shuttingDown) {
            return false;
        }
        return activity.mainHandler.post(task);
    }

    public boolean postOnHandler(final Runnable task) { return post(task); }

    /** A mode chosen in the app, not reported by the radio. */
    public void applyMode(final FtMode mode) { changeOperatingMode(mode, false); }

    public void applyMode(final FtMode mode, final boolean activeRigRequestedIt) {
        changeOperatingMode(mode, activeRigRequestedIt);
    }

    public void setCqMessage(String s) { saveCqMessage(s); }

    /** The time TX slot traces are stamped with: the app clock. */
    public long traceTime() { return getClockMillis(); }

    public void showMessage(String s) { postMessage(s); }

    public void log(String s) { logMessage(s); }

    public void showStatus(String s) { logStatus(s); }

    public void showNotice(String s) { logSystem(s); }

    public void showError(String s) { logWarning(s); }

    public void showAlert(String s) { ((ActivityBinding) activity.controllers.ui).showAlert(s); }

    public void logFailure(String s) { logWarning(s); }

    public void logEvent(String s) { logInfoToFile(s); }

    public void showDialog(AlertDialog d) { setActiveDialog(d); }

    public void registerDialog(AlertDialog d) { setActiveDialog(d); }

    public void refreshQsoList() { ((StatusCoordinator) activity.controllers.status).refreshQso(); }

    // Each refresh counts a new decode generation, which the radio status panel keys its redraw on.
    public void refreshDecodes() {
        activity.decodeGeneration++;
        activity.ui.decodePanel.refresh();
        activity.views.dialogManager.requestUpdate(RunMode.DECODES);
    }

    public int txOffsetHz() { return ((StatusCoordinator) activity.controllers.status).txOffsetHz(); }

    public void appendStatus(String s) { ((StatusCoordinator) activity.controllers.status).appendLog(s, false); }

    public void postUi(final Runnable task) { postToUi(task); }

    public void runOnUi(final Runnable task) { postToUi(task); }

    public boolean isMultiWindow() { return activity.isInMultiWindowMode(); }

    /** True while the transmitter is keyed, as the activity last recorded it. */
    public boolean isTransmitting() { return activity.transmitActive; }

    public FtMode getCurrentMode() { return ((ActivityBinding) activity.controllers.ui).currentMode(); }

    public Band getCurrentBand() { return ((StatusCoordinator) activity.controllers.status).currentBand(); }

    public void refreshRadioController() {
        final MainActivity activity = this.activity;
        switch (kind) {
            case 8:
                ((StatusCoordinator) activity.controllers.status).refreshControls();
                break;
            default:
                ((StatusCoordinator) activity.controllers.status).refreshControls();
                break;
        }
    }

    /** The current TX audio offset in Hz (the TX offset editor starts from it). */
    public int getRecentCount() { return txOffsetHz(); }

    /**
     * Returns whatever controller is stored, which may be null. changeOperatingMode checks for
     * null before using it.
     */
    public SpotSession getSpotSession() { return (SpotSession) activity.controllers.spotSession; }

    /**
     * Returns null when no watch coordinator exists.
     */
    public WatchState getWatchStatus() {
        final Coordinator coordinator = activity.watchStatus;
        if (coordinator == null) {
            return null;
        }
        return (WatchState) coordinator.delegate;
    }

    /** A size in dp as pixels on this activity's display; the panels scale every size by it. */
    public int getRigLevel(int s) {
        final MainActivity activity = this.activity;
        switch (kind) {
            case 8:
                return DisplayUtils.dp(activity, s);
            default:
                return DisplayUtils.dp(activity, s);
        }
    }

    /** How many times one QSO message is sent (message_retry), the limit a reply is checked against. */
    public int getRadioFlags() {
        return ((ActivityBinding) activity.controllers.ui).qsoTxLimit();
    }

    /**
     * The message-retry selection that the next TX message is composed against
     * (QsoSession.composeNext), as the slot control's selectedIndex is for the QSO selector.
     */
    public int selectedMessageIndex() {
        return getRadioFlags();
    }

    /**
     * Tears down radio state after an unplug. Every step runs even when no tuner or sweep exists,
     * and the owner reset is submitted last.
     */
    public void resetRadioAfterUnplug(
            final String reason
    ) {
        final RadioConnection connection =
                ((MainActivityBridge) ((StatusCoordinator) this.activity.controllers.status).bridge).activity.radioConnection;
        String trimmedReason;
        // A blank reason becomes "radio unplugged". Other reasons are trimmed before use.
        if (reason.trim().isEmpty()) {
            trimmedReason = "radio unplugged";
        } else {
            trimmedReason = reason.trim();
        }
        // The generation is captured once. That same value is invalidated here and shown in the
        // final log line.
        final long generation = connection.owner.generation();
        connection.generationGate.invalidate(generation);
        final RxState rxState = connection.rxState;
        final RxCounters counters = rxState.counters;
        synchronized (counters) {
            counters.decoded = 0;
            counters.failed = 0;
            counters.active = false;
        }
        rxState.lastMessage = "";
        ((AudioRouteSelector) connection.bridge.activity.controllers.audioSelector).onRadioUnavailable(trimmedReason);
        // The connection's arm/key state: the radio is no longer keyed and the post-TX RX arm
        // is dropped (both under their own locks).
        final TxController tx = activity.txController;
        tx.keying.setKeyed(false);
        tx.rxArm.reset();
        connection.slotScheduler.slots.reset();
        ((StatusCoordinator) connection.bridge.activity.controllers.status).setRadioSummary(null);
        // Running state is sampled before the stop calls below change it. It chooses which status
        // display is used.
        final TuneWorkflow primary = connection.bridge.activity.tuneWorkflow;
        final boolean primaryActive = primary != null && primary.tuneState().isRunning();
        final TuneWorkflow secondary = connection.bridge.activity.autoTuneWorkflow;
        final boolean secondaryActive = secondary != null && secondary.tuneState().isRunning();
        final SwrSweepController sweep = connection.bridge.activity.swrSweepController;
        final boolean sweepActive = sweep != null && sweep.isRunning();
        connection.bridge.activity.tuneRequested = false;
        final TuneWorkflow primaryToStop = connection.bridge.activity.tuneWorkflow;
        if (primaryToStop != null) {
            primaryToStop.onRadioDisconnected();
        }
        final TuneWorkflow secondaryToStop = connection.bridge.activity.autoTuneWorkflow;
        if (secondaryToStop != null) {
            secondaryToStop.onRadioDisconnected();
        }
        final SwrSweepController sweepToStop = connection.bridge.activity.swrSweepController;
        if (sweepToStop != null) {
            sweepToStop.notifyOperator("Radio disconnected; stopping SWR Sweep\u2026");
            synchronized (sweepToStop) {
                sweepToStop.generation += 1L;
                sweepToStop.stopRequested = true;
                sweepToStop.results.clear();
                // The plan was verified against the radio that is gone, so it is dropped and the
                // sweep falls back to phase 1 (not running) until a newly verified radio is there.
                sweepToStop.config = null;
                sweepToStop.state = 1;
                sweepToStop.statusMessage = "SWR Sweep requires a connected, newly verified radio.";
            }
            sweepToStop.notifyChanged();
        }
        // With no tuner or sweep running and no TX in flight or queued, the radio is shown
        // unavailable and its device cleared. Otherwise only the headline and detail change.
        if (!primaryActive && !secondaryActive && !sweepActive) {
            final OperationContext operation = ((MainActivityBridge) ((StatusCoordinator) connection.bridge.activity
                    .controllers.status).bridge).activity.operationContext;
            if (!((TxController) operation.txController).isTransmitting()
                    && !((TxController) operation.txController).isBusy()) {
                connection.statusPanel.showUnavailable(trimmedReason, true);
                final RadioConnection.DeviceState state = connection.statusPanel.connectionState;
                synchronized (state) {
                    state.device = null;
                }
            } else {
                ((StatusCoordinator) connection.bridge.activity.controllers.status).setHeadline("Radio disconnected");
                ((StatusCoordinator) connection.bridge.activity.controllers.status).setDetail(trimmedReason);
            }
        } else {
            connection.statusPanel.showUnavailable(trimmedReason, true);
        }
        final Coordinator coordinator = (Coordinator) connection.statusBridge.activity.controllers.coordinator;
        // The CAT poller is read and cancelled under the coordinator lock.
        synchronized (coordinator) {
            final CatPoller poller = ((MainActivityBridge) coordinator.target).activity.catPoller;
            if (poller != null) {
                poller.cancel();
            }
        }
        final ReconnectWatcher watcher = ((MainActivityBridge) ((StatusCoordinator) connection.bridge.activity
                .controllers.status).bridge).activity.reconnectWatcher;
        if (watcher != null) {
            watcher.reset();
        }
        final MainActivityBridge statusBridge = connection.statusBridge;
        final String statusText = "No radio \u00b7 " + trimmedReason;
        statusBridge.activity.radioStatusText = statusText;
        try {
            final RadioOwner owner = connection.owner;
            owner.checkOpen();
            // The radio session's own command queue closes the unplugged CAT controller and drops
            // to DISCONNECTED, so only a freshly validated radio receives again; the initializer
            // logs a failed reset.
            final RadioSession3 session = activity.radioSession.core.cache;
            final SwitchedCallback task = new SwitchedCallback(0, session, trimmedReason);
            // A closed queue throws here. The catch below logs it like any other submit failure,
            // so the unplug never throws for it.
            session.transportThread.post(task::cleanupAndDisconnect, new UsbDetachListener(activity.radioInitializer, 1),
                    SessionMode.RECOVERY);
        } catch (RuntimeException e) {
            connection.statusBridge.logByKind("Radio owner reset after unplug failed: " + e.getMessage());
        }
        connection.statusBridge.logByKind("Radio unavailable: generation=" + generation + " reason='" + trimmedReason
                + "' action=require-fresh-CAT-RX-TX-validation");
        final StatusCoordinator status = (StatusCoordinator) connection.bridge.activity.controllers.status;
        ((AudioRouteSelector) ((MainActivityBridge) status.bridge).activity.controllers.audioSelector).refresh();
        status.refresh();
        connection.statusBridge.refreshPanels();
    }

    public boolean isLandscape() {
        return ((MainActivityBridge) ((StatusCoordinator) activity.controllers.status).bridge).activity
                       .getResources().getConfiguration().orientation
               == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setActiveDialog(AlertDialog d) { ((Coordinator) activity.controllers.coordinator).showDialog(d); }

    /** The dialog the activity tracks as open, or null. */
    public AlertDialog activePopup() {
        final Coordinator coordinator = (Coordinator) activity.controllers.coordinator;
        synchronized (coordinator) {
            return coordinator.activeDialog;
        }
    }

    /** Tracks a dialog that is showing and gives it the app's colours. */
    public void prepareDialog(AlertDialog d) {
        setActiveDialog(d);
        ((ActivityBinding) activity.controllers.ui).styleDialog(d);
    }

    public void refreshPanels() {
        ((Coordinator) activity.controllers.coordinator).refreshPanels();
    }

    /**
     * Decides what to do with a completed or incoming exchange. The outer test needs the
     * auto-sequencer enabled together with at least one of these: a reply event, no current call,
     * an unhandled previous call, a busy rig, keyed TX or a failed claim.
     */
    public void handleQsoHandoff(final Candidate previous, final ReplyEvent current) {
        final QsoHandoff handoff = this.activity.qsoHandoff;
        final String call = ((QsoRecorder) handoff.qso).currentCall();
        boolean reported = false;
        // handoff.claim is evaluated only when every earlier term is false, because ||
        // short-circuits. Moving it earlier would make the claim on more calls.
        if ((current != null || call.isEmpty() || previous != null && !call.equals(handoff.handledCall)
                || ((MainActivityBridge) handoff.bridge).isRigBusy()
                || ((TxController) handoff.txController).keying.isKeyed()
                || !handoff.claim(0, "QSO completion handoff")) && ((AutoSequencer) handoff.sequencer).isEnabled()) {
            // With no reply event, the previous decode is completed. handledCall is recorded only
            // on success with a non-empty call, which stops the same call being handed off twice.
            if (current == null) {
                if (handoff.complete(previous, "") && !call.isEmpty()) {
                    handoff.handledCall = call;
                    return;
                }
            } else if (!((TxController) handoff.txController).keying.isKeyed()
                    && ((AutoSequencer) handoff.sequencer).canReply()
                    && !((MainActivityBridge) handoff.bridge).isRigBusy()) {
                // A reply with no previous decode can only resume the CQ loop, and only when the
                // sequencer allows it.
                if (previous == null) {
                    if (((AutoSequencer) handoff.sequencer).canResumeCq()) {
                        // The CQ loop resumes as a failed QSO transmit resumes it: the QSO TX
                        // context starts automatic CQ again.
                        ((MainActivityBridge) handoff.bridge).activity.qsoTransmitter.qsoContext.startAutoCq();
                        return;
                    }
                } else if (Calls.matches(previous.call, ((ParsedMessage) current.message).to)
                        && previous.mode == (FtMode) current.mode
                        && previous.parity == (OperatorId) current.parity) {
                    final MainActivityBridge bridge = (MainActivityBridge) handoff.bridge;
                    final CallDirection direction = CallDirection.THEY_CALLED_US;
                    // The report path runs only after the previous decode has been recorded as
                    // THEY_CALLED_US. If recording fails, the method falls through and does
                    // nothing more.
                    if (bridge.activity.qsoLog.record(previous, direction, false)) {
                        if (!call.isEmpty()) {
                            handoff.handledCall = call;
                        }
                        final QsoRecorder qso = (QsoRecorder) handoff.qso;
                        synchronized (qso) {
                            final String previousCall = previous.call;
                            boolean sameCall;
                            // The inner lock on the same qso is re-entrant in Java, so this
                            // nesting cannot block.
                            synchronized (qso) {
                                sameCall = Calls.matches(qso.exchange.call, previousCall);
                            }
                            if (sameCall && previous.mode == (FtMode) current.mode
                                    && previous.parity == (OperatorId) current.parity) {
                                // The report is accepted only when all of these match: call, mode,
                                // parity, the target of the message, and a QSO that is neither
                                // logged nor aborted.
                                qso.syncState();
                                if (!qso.logged && !qso.aborted
                                        && qso.exchange.call.equals(((ParsedMessage) current.message).to)) {
                                    final Exchange exchange = qso.exchange;
                                    if (exchange.parity == (OperatorId) current.parity) {
                                        final ParsedMessage message = (ParsedMessage) current.message;
                                        if (exchange.acceptMessage(message.to + " " + message.from + " " + message.report,
                                                previous.timestamp)) {
                                            reported = true;
                                            qso.reportReceived = true;
                                            qso.reportTime = current.receivedAt;
                                            final QsoListener listener = qso.listener;
                                            final ParsedMessage parsed = (ParsedMessage) current.message;
                                            final String to = parsed.to;
                                            final String text = ParsedMessage.display(to) + " "
                                                    + ParsedMessage.display(parsed.from) + " " + parsed.report;
                                            listener.onReport(current.receivedAt, qso.exchange, to, text);
                                        }
                                    }
                                }
                            }
                        }
                        // TX is released only when a report was accepted. Controls are refreshed
                        // on every path through the record branch.
                        if (reported) {
                            ((TxController) handoff.txController).release();
                        }
                        if (reported || ((MainActivityBridge) handoff.bridge).hasActiveRadio()) {
                            ((StatusCoordinator) ((MainActivityBridge) handoff.bridge).activity.controllers.status).refreshQso();
                        }
                        ((StatusCoordinator) ((MainActivityBridge) handoff.bridge).activity.controllers.status).refreshControls();
                        return;
                    }
                }
            }
        }
    }

    public void clearLastCall(String call) {
        final SpotSession session = (SpotSession) activity.controllers.spotSession;
        if (session != null && session.isActive() && session.lastCall.equalsIgnoreCase(call)) {
            session.lastCall = "";
            session.changed = true;
            session.notifyChanged();
        }
    }

    /**
     * Returns null, and records nothing, when there is no station callsign or the message is
     * blank. The stored message is trimmed.
     */
    public Candidate logTxHistoryEntry(
            final String message,
            final FtMode mode,
            final long generation,
            final int offsetHz,
            final OperatorId slot,
            final String partner
    ) {
        final Coordinator mediator = (Coordinator) activity.controllers.coordinator;
        Candidate entry;
        synchronized (mediator) {
            final String callsign = ((MainActivityBridge) mediator.target).stationCallsign();
            final String partnerCall = ActivationUtils.trimUpper(partner);
            if (callsign.isEmpty() || message == null || message.trim().isEmpty()) {
                return null;
            }
            entry = Candidate.create(mode, generation, offsetHz, message.trim(), slot, callsign, partnerCall)
                    .withPrediction(((MainActivityBridge) mediator.target).getCurrentBand());
            final MainActivityBridge target = (MainActivityBridge) mediator.target;
            // add reports the entry it evicted. The log text names the cap as 512.
            final Candidate evicted = target.activity.txHistory.addDecode(entry, target.getClockMillis());
            if (evicted != null) {
                ((MainActivityBridge) mediator.target)
                        .logInfoToFile("Local TX history eviction: reason=safety-cap capacity=512 evictedAt="
                        + DateFormatters.formatLong(evicted.timestamp) + " message='" + evicted.text + "'");
            }
        }
        return entry;
    }

    /**
     * Converts the time to whole seconds, so 1,500 ms becomes 1. A null mode uses the current
     * mode, and a missing band state gives frequency 0.
     */
    public void recordTransmit(final String message, final FtMode mode, final long timeMillis, final int offsetHz) {
        final QsoListener listener =
                ((ActivityBinding) this.activity.controllers.operationUi).bridge.activity.views.qsoListener;
        if (listener == null) return;
        final String callsign = ((PanelOwner) listener.owner).ui.bridge.stationCallsign();
        if (callsign.isEmpty()) return;
        final PanelOwner owner = (PanelOwner) listener.owner;
        final String text = message == null ? "" : message;
        final TransmitRecord record = new TransmitRecord(text,
                mode == null ? owner.ui.bridge.getCurrentMode() : mode, timeMillis / 1000L, offsetHz,
                owner.ui.bridge.dialFrequencyHz());
        // The recent-transmit list is its own lock (pushTransmitRecord takes it again).
        synchronized (owner.ui.bridge.activity.recentTransmits) {
            owner.ui.bridge.pushTransmitRecord(record);
        }
        final PanelOwner refreshOwner = (PanelOwner) listener.owner;
        final DeferredTask refresh = new DeferredTask(29, listener);
        refreshOwner.ui.bridge.postRadio(refresh);
    }

    public TransmitRecord getLatestTransmitRecord() {
        final SyncList recent = activity.recentTransmits;
        TransmitRecord latest;
        synchronized (recent) {
            if (recent.items.isEmpty()) {
                latest = null;
            } else {
                final ArrayList items = recent.items;
                latest = (TransmitRecord) items.get(items.size() - 1);
            }
        }
        return latest;
    }

    public void pushTransmitRecord(final TransmitRecord record) {
        final SyncList recent = activity.recentTransmits;
        synchronized (recent) {
            // Matching records are removed before the add, so a repeat moves to the end. Only the
            // 8 newest are kept.
            recent.items.removeIf(new MatchFunction(6, record));
            recent.items.add(record);
            // keep only the 8 newest records
            while (recent.items.size() > 8) {
                recent.items.remove(0);
            }
        }
    }

    public void removeLocalTxHistory(
            final Candidate remove,
            final String reason
    ) {
        final Coordinator mediator = (Coordinator) activity.controllers.coordinator;
        synchronized (mediator) {
            final SpotTracker history = ((MainActivityBridge) mediator.target).activity.txHistory;
            boolean removed;
            synchronized (history) {
                // A null entry or an entry that is not present leaves the version unchanged and
                // logs nothing. A blank reason is logged as "unspecified".
                removed = remove != null && history.decodes.remove(remove);
                if (removed) {
                    history.version += 1L;
                }
            }
            if (removed) {
                ((MainActivityBridge) mediator.target)
                        .logInfoToFile(new StringBuilder("Local TX history removal: reason=")
                        .append(reason.trim().isEmpty() ? "unspecified" : reason.trim()).append(" at=")
                        .append(DateFormatters.formatLong(remove.timestamp))
                        .append(" message='").append(remove.text).append("'").toString());
            }
        }
    }

    /**
     * Rebuilds worked and pending QSO state from the repository, but only when the newest row
     * changed within the last two hours.
     */
    public void refreshPendingQsos(final long now) {
        final MainActivity activity = this.activity;
        final Logbook logbook = activity.workedLogbook;
        final WorkedState workedState = activity.workedState;
        final QsoRepository repository = logbook.repository;
        final OperatorDao dao = logbook.dao;
        if (repository == null) return;
        synchronized (repository) {
            // A missing worked state or a non-positive time skips the rebuild, while the
            // repository lock is held.
            if (workedState == null || now <= 0L) return;
            // The operator runtime state row (id 1) carries when the operating state last changed.
            final SnapshotKey latest =
                    (SnapshotKey) DatabaseExecutor.run(dao.db, true, false, new ReadOperatorQueries(27));
            if (latest != null) {
                final long updatedAt = latest.timestamp;
                // only rebuild from rows touched within the last two hours
                if (now >= updatedAt && now - updatedAt < 7200000L) {
                    // The window starts two hours (7,200,000 ms) before now, floored at 0. With
                    // now = 5,000,000 the window starts at 0.
                    final long since = Math.max(0L, now - 7200000L);
                    // Station state rows and QSO transaction rows updated after the window start.
                    final List workedRows = (List) DatabaseExecutor.run(dao.db, true, false, new DatabaseJob(4, since));
                    final List pendingRows = (List) DatabaseExecutor.run(dao.db, true, false, new DatabaseJob(0, since));
                    final ArrayList pendingIds = new ArrayList<>();
                    for (QsoRow row : (List<QsoRow>) pendingRows) {
                        pendingIds.add(row.id);
                    }
                    final LinkedHashMap reportsById = new LinkedHashMap<>();
                    if (!pendingIds.isEmpty()) {
                        // The QSO transactions' events: a sent or received message, or context.
                        final Iterator iterator = dao.findQsoEvents(pendingIds).iterator();
                        while (iterator.hasNext()) {
                            final ActivityEvent row = (ActivityEvent) iterator.next();
                            final ReportKind reportKind =
                                    (ReportKind) Rows.enumValue(ReportKind.class, row.direction, ReportKind.CONTEXT);
                            ((ArrayList) reportsById.computeIfAbsent(row.transactionId, new ListFactory(16)))
                                    .add(new Report(row.text, reportKind, row.timestampMillis));
                        }
                    }
                    final LinkedHashMap contactsById = new LinkedHashMap<>();
                    // The stored QSOs a finished transaction points at.
                    for (StoredQso row : (List<StoredQso>) dao.allQsos()) {
                        contactsById.put(row.id, repository.toContact(row));
                    }
                    final ArrayList worked = new ArrayList<>();
                    final Map workedByKey = new LinkedHashMap<>();
                    for (RowRecord row : (List<RowRecord>) workedRows) {
                        final WorkedEntry entry = Rows.toWorked(
                                new WorkedRow(row.callsign, row.mode, row.band, row.lastHeardMillis));
                        if (entry == null) {
                            continue;
                        }
                        final String key = WorkedState.key(entry.mode, entry.band, entry.call);
                        worked.add(entry);
                        workedByKey.put(key, entry);
                    }
                    final LinkedHashMap pendingByKey = new LinkedHashMap<>();
                    final Iterator rows = pendingRows.iterator();
                    while (rows.hasNext()) {
                        final QsoRow row = (QsoRow) rows.next();
                        // Unknown stored enum names fall back to defaults: FT8, no band,
                        // WE_CALLED_THEM, SUSPENDED, and CONTEXT for reports.
                        final FtMode mode = (FtMode) Rows.enumValue(FtMode.class, row.mode, FtMode.FT8);
                        final Band band = (Band) Rows.enumValue(Band.class, row.band, null);
                        final String key = WorkedState.key(mode, band, row.callsign);
                        // The transaction's events say when we last sent to the station (-1 when
                        // never) and when we last heard it (its start when never); the report it
                        // gave us is the last word of the newest message heard from it.
                        final List reports = (List) reportsById.getOrDefault(row.id, new ArrayList<>());
                        long lastTxAt = -1L;
                        long lastHeardAt = row.startedMillis;
                        String lastHeardText = null;
                        for (Object item : reports) {
                            final Report report = (Report) item;
                            if (report.kind == ReportKind.SENT) {
                                lastTxAt = Math.max(lastTxAt, report.timestamp);
                            } else if (report.kind == ReportKind.RECEIVED && report.timestamp >= lastHeardAt) {
                                lastHeardAt = report.timestamp;
                                lastHeardText = report.text;
                            }
                        }
                        // Worked rows are added first, so a stored worked entry wins over one made
                        // from a pending row with the same key.
                        if (!workedByKey.containsKey(key)) {
                            final WorkedEntry entry = new WorkedEntry(row.callsign);
                            entry.mode = mode;
                            entry.band = band;
                            entry.lastSeen = lastHeardAt;
                            worked.add(entry);
                            workedByKey.put(key, entry);
                        }
                        final Activation session = repository.toSession(row);
                        final String id = row.id;
                        final CallDirection direction =
                                (CallDirection) Rows.enumValue(CallDirection.class, row.origin, CallDirection.WE_CALLED_THEM);
                        final long startedAt = row.startedMillis;
                        String reportWord = null;
                        if (lastHeardText != null && !lastHeardText.trim().isEmpty()) {
                            final String[] words = lastHeardText.trim().split("\\s+");
                            reportWord = words[words.length - 1];
                        }
                        final SignalReport signal = Rows.toSignal(reportWord);
                        final QsoState phase = (QsoState) Rows.enumValue(QsoState.class, row.status, QsoState.SUSPENDED);
                        final long rowUpdatedAt = row.updatedAtMillis;
                        // A finished transaction points at the QSO it logged.
                        final String contactId = row.completedQsoId;
                        final PendingQso pending = PendingQso.create(id, direction, mode, startedAt, session, lastTxAt,
                                signal, phase, lastHeardAt, rowUpdatedAt,
                                contactId == null ? null : (Contact) contactsById.get(contactId),
                                "", reports);
                        ((List) pendingByKey.computeIfAbsent(key, new ListFactory(17))).add(pending);
                    }
                    workedState.restore(worked, pendingByKey, now);
                    return;
                }
            }
            // When the newest row is outside the window or in the future, a prune is queued on the
            // executor. With no rows at all, nothing happens.
            if (latest != null) {
                final java.util.concurrent.Executor executor = logbook.executor;
                final DeferredTask prune = new DeferredTask(25, dao);
                executor.execute(new TaskRunnable(7, prune));
            }
        }
    }

    public Band getBandInfo(final long frequencyHz) {
        final FtModeController state = activity.modeState;
        final long nowValue = Clocks.NOW.getAsLong();
        Band band;
        synchronized (state.slotLock) {
            synchronized (state.bandLock) {
                synchronized (state.modeLock) {
                    band = state.updateFrequency(frequencyHz, nowValue);
                }
            }
        }
        return band;
    }

    /**
     * Stops TX before the radio binding is dropped. The call is archived only if one is still
     * pending after clearCall.
     */
    public void clearCurrentOperation() {
        final MainActivityBridge activityBridge = ((ActivityBinding) this.activity.controllers.operationUi).bridge;
        activityBridge.activity.cycleController.stop();
        final MainActivity activity = activityBridge.activity;
        final OperationContext dxccContextService = activity.operationContext;
        final long now = activityBridge.getClockMillis();
        final TxController portableContext = (TxController) dxccContextService.txController;
        portableContext.stop("current operation cleared", false);
        portableContext.clearQueue();
        final RadioBinding binding = portableContext.binding;
        binding.detach();
        binding.lock.begin();
        try {
            binding.radio = null;
        } finally {
            binding.lock.end();
        }
        final QsoRecorder radioProperties = (QsoRecorder) dxccContextService.qsoState;
        radioProperties.clearCall();
        radioProperties.clearReports();
        portableContext.release();
        if (!radioProperties.pendingCall().isEmpty()) {
            radioProperties.archive(now, "current operation cleared");
        }
        radioProperties.notifyCleared();
        ((WorkedState) dxccContextService.workedState).clear();
        // The spot list (the transmit windows that collect the reports hearing this operation) is
        // emptied under the spot lock, then its own, in the order the spot refresh takes them.
        final MessageLog spotList = activity.spotBuffer;
        if (spotList != null) {
            synchronized (activity.spotLock) {
                synchronized (spotList) {
                    spotList.items.clear();
                }
            }
        }
        final SpotTracker repeatedQsos = activity.txHistory;
        // The lock order is history, then its recent list. The version bump tells readers the
        // entries changed.
        synchronized (repeatedQsos) {
            final MessageLog recentNew = repeatedQsos.records;
            synchronized (recentNew) { recentNew.items.clear(); }
            repeatedQsos.decodes.clear();
            repeatedQsos.version += 1L;
        }
        final TextView sessionView = activity.views.cqButtonLabel;
        if (sessionView != null) sessionView.setText(R.string.start_cq);
    }

    /**
     * The stored value is escaped. The view shows the raw text.
     */
    public void saveCqMessage(String s) {
        final MainActivity activity = this.activity;
        activity.preferences.edit().putString("cq_message", Coordinator.escape(s)).apply();
        final TextView view = activity.views.cqMessageView;
        if (view != null) view.setText(s);
    }

    /**
     * Each uploader is started only if it exists. QRZ, Club Log and LoTW are submitted
     * independently under their own task names.
     */
    public void startBackgroundUploads() {
        final MainActivity activity = this.activity;
        final ControllerSet context = activity.controllers;
        final QsoSyncManager qrz = activity.qrzLogbook;
        if (qrz != null) {
            qrz.scheduleQrzSync("startup");
        }
        final ServiceLink logbook = (ServiceLink) context.clublog;
        if (logbook != null) {
            // The Club Log link's service is its uploader; the startup runs one upload pass on
            // its command queue.
            final ClubLogUploader uploader = (ClubLogUploader) logbook.service;
            uploader.appLogger.submit(new UploaderRunnable(12, uploader), "clublog-startup");
        }
        final OperatorPanel lotw = getLotwService();
        if (lotw != null) {
            final long now = ((ActivityBinding) context.ui).now();
            // The LoTW startup queues the QSOs logged since delivery was enabled; it runs on the
            // database executor and does nothing while delivery is off.
            ((LotwUploadManager) lotw.uploads).scheduleReport(now);
        }
    }

    /**
     * The argument locks the buttons. true disables all three, while false leaves each button's
     * current state unchanged and never re-enables it.
     */
    public void setPrimaryButtonsEnabled(final boolean enabled) {
        final TxConsole pad = activity.views.txConsole;
        if (pad != null) {
            pad.primaryLocked = enabled;
            final View first = pad.primaryFirst;
            first.setEnabled(!enabled && first.isEnabled());
            final View second = pad.primarySecond;
            second.setEnabled(!enabled && second.isEnabled());
            final View third = pad.primaryThird;
            third.setEnabled(!enabled && third.isEnabled());
        }
    }

    /**
     * Same rule as the primary buttons: true disables, false keeps the current state.
     */
    public void setSecondaryButtonsEnabled(final boolean enabled) {
        final TxConsole pad = activity.views.txConsole;
        if (pad != null) {
            pad.secondaryLocked = enabled;
            final View first = pad.secondaryFirst;
            first.setEnabled(!enabled && first.isEnabled());
            final View second = pad.secondarySecond;
            second.setEnabled(!enabled && second.isEnabled());
            final View third = pad.secondaryThird;
            third.setEnabled(!enabled && third.isEnabled());
        }
    }

    public void setAlertsPaused(final boolean paused) {
        final QsoCompletionController coordinator = this.activity.alertCoordinator;
        if (coordinator != null) {
            if (paused) {
                // A pause takes the shown banner down.
                final WatchAlertBanner banner = activity.views.watchAlertBanner;
                if (banner != null) {
                    banner.dismiss();
                }
            }
            // The pending fields are cleared before show is called, so show starts from an empty
            // pending slot.
            if (!paused) {
                final ReadOnlyList pending = coordinator.retainedAlerts;
                if (pending != null) {
                    final List matches = (List) coordinator.counter;
                    coordinator.retainedAlerts = null;
                    coordinator.counter = Collections.EMPTY_LIST;
                    coordinator.onWatchAlert(pending, matches);
                }
            }
        }
    }

    /**
     * Only a finished session is queued for closeout. Every other case posts notice variant 3.
     */
    public void closeoutActivity(final Activation qso, final CloseoutListener onShutdown) {
        final ServiceLink coordinator = this.activity.closeout;
        final Logbook logbook = (Logbook) coordinator.service;
        final MainActivityBridge bridge = (MainActivityBridge) coordinator.bridge;
        if (qso.hasSession() && !qso.isOngoing()) {
            try {
                logbook.execute(new CloseoutTask(coordinator, activity.activationCloseout, qso, onShutdown, 18));
                return;
            } catch (RuntimeException | LinkageError e) {
                try {
                    bridge.logByKind("Activity closeout queue failed: " + e.getMessage());
                } catch (RuntimeException | LinkageError ignored) {
                    // a failed log must not keep the completion callback from running
                } finally {
                    // The notice is posted in finally, so the callback runs even if logging the
                    // queue failure throws.
                    bridge.postToUi(new CloseoutNotice(onShutdown, 0));
                }
                return;
            }
        }
        bridge.postToUi(new CloseoutNotice(onShutdown, 3));
    }
}
