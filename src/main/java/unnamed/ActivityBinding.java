package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import app.belleto.app.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

/**
 * Binds a MainActivityBridge, and the activity behind it, to the panels, tasks and dialogs that
 * only need to log, show a message, read the clock or post work to the UI. Each method hands on to
 * the bridge, so the bridge's kind decides where a message lands.
 */
public final class ActivityBinding implements StatusLogger, Platform.Host {
    public final MainActivityBridge bridge;
    /** The same bridge, under the name the view code reads it by. */
    public final MainActivityBridge parent;
    public final MainActivity activity;
    /** The activity again, under the names the logbook and settings code read it by. */
    public final MainActivity owner;
    public final MainActivity root;
    /**
     * The clock host of the operating screen; null for a binding made without one. The attach
     * gives the shared binding the clock host it builds after it.
     */
    public ClockHost host;
    public final int kind;
    /**
     * An activity that QSOs are logged to in place of the stored one; null follows the activation
     * store (the normal log until the runtime has built the store).
     */
    public volatile Activation activation;
    /** The operator's last recorded interaction (recordInteraction); null before the first. */
    public volatile UserInteraction lastInteraction;

    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });

    public ActivityBinding(MainActivityBridge bridge, int kind) {
        this.bridge = bridge;
        this.parent = bridge;
        this.activity = bridge.activity;
        this.owner = bridge.activity;
        this.root = bridge.activity;
        this.host = null;
        this.kind = kind;
    }

    public ActivityBinding(MainActivityBridge bridge, ClockHost host) {
        this.bridge = bridge;
        this.parent = bridge;
        this.activity = bridge.activity;
        this.owner = bridge.activity;
        this.root = bridge.activity;
        this.host = host;
        this.kind = bridge.kind;
    }

    public void logMessage(String message) {
        bridge.logMessage(message);
    }

    /** Records an operator interaction as the last one and notes it in the diagnostic log. */
    public void recordInteraction(UserInteraction interaction) {
        lastInteraction = interaction;
        log("Operator interaction: kind=" + interaction.kind + " at=" + formatTime(interaction.timeMillis));
    }

    /** Whether the activity's screen is shown now: its window's views are attached and visible. */
    public boolean isShown() {
        Window window = activity.getWindow();
        return window != null && window.getDecorView().isShown();
    }

    /** Whether the activity is ready for device work: not shutting down, finishing or destroyed. */
    public boolean isReady() {
        return !activity.shuttingDown && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The UI log ends here: the bridge's log calls land on this binding, so it writes to the
     * diagnostic log itself (logcat before that log exists) rather than handing back to the bridge.
     */
    public void log(String message) {
        DiagnosticLog diagnosticLog = activity.diagnosticLog;
        if (diagnosticLog != null) {
            diagnosticLog.log(message);
        } else {
            Log.i("BelleTo", String.valueOf(message));
        }
    }

    public void logLine(String message) {
        bridge.logByKind(message);
    }

    public void logEvent(String message) {
        bridge.logByKind(message);
    }

    public void logUi(String message) {
        bridge.logByKind(message);
    }

    public void appendLog(String message) {
        bridge.logByKind(message);
    }

    public void record(String message) {
        bridge.logInfoToFile(message);
    }

    public void report(String message) {
        bridge.logInfoToFile(message);
    }

    public void logStatus(String message) {
        bridge.logStatus(message);
    }

    public void logWarning(String message) {
        bridge.logWarning(message);
    }

    public void logError(String message) {
        bridge.logWarning(message);
    }

    /** Shows message as the status headline and keeps it in the log. */
    public void showStatus(String message) {
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        if (status != null) {
            status.setHeadline(message);
        }
        log(message);
    }

    /** Sets the status headline without logging it (DeferredAction3 kind 0). */
    public void applyPrimaryText(String text) {
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        if (status != null) {
            status.setHeadline(text);
        }
    }

    /** Sets the status detail line under the headline (DeferredAction3 other kinds). */
    public void applySecondaryText(String text) {
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        if (status != null) {
            status.setDetail(text);
        }
    }

    public void postStatus(String message) {
        bridge.postMessage(message);
    }

    public void showNotice(String message) {
        bridge.logSystem(message);
    }

    public void announce(String message) {
        bridge.logSystem(message);
    }

    // Background work (the QRZ logbook's hub) shows messages too: a toast needs the main thread.
    public void showMessage(String message) {
        runOnUi(() -> bridge.showToast(message, false));
    }

    public void showAlert(String message) {
        bridge.showToast(message, true);
    }

    /** A titled message dialog with one OK button, in the app's colours, tracked as the active dialog. */
    public void showAlert(String title, String message) {
        runOnUi(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackDialog(dialog);
            dialog.show();
            styleDialog(dialog);
        });
    }

    public void showInfo(String title, String message) {
        showAlert(title, message);
    }

    public void showWarning(String message) {
        bridge.logWarning(message);
        bridge.showToast(message, true);
    }

    public void showError(String message) {
        bridge.logWarning(message);
        bridge.showToast(message, true);
    }

    /** A failure the operator must acknowledge: logged as a warning, then shown as a titled dialog. */
    public void showError(String title, String message) {
        bridge.logWarning(title + ": " + message);
        showAlert(title, message);
    }

    /**
     * The DT from which a decode is flagged, in seconds: dt_warning_millis kept within 100 to
     * 2500 ms, 500 when unset.
     */
    public double dtWarningSeconds() {
        int millis = RuntimeServiceHub.clamp(activity.preferences.getInt("dt_warning_millis", 500), 100, 2500);
        return millis / 1000.0;
    }

    /** How many times one QSO message is sent before giving up: message_retry within 1 to 20, 7 when unset. */
    public int qsoTxLimit() {
        return RuntimeServiceHub.clamp(activity.preferences.getInt("message_retry", 7), 1, 20);
    }

    /** The SWR above which transmitting is stopped: swr_protection_tenths within 10 to 100, 25 (2.5) when unset. */
    public double swrLimit() {
        return RuntimeServiceHub.clamp(activity.preferences.getInt("swr_protection_tenths", 25), 10, 100) / 10.0;
    }

    public long nowMs() {
        return now();
    }

    public long nowMillis() {
        return bridge.getClockMillis();
    }

    public long clockMillis() {
        return bridge.getClockMillis();
    }

    public long currentMillis() {
        return bridge.getClockMillis();
    }

    public long currentTime() {
        return bridge.getClockMillis();
    }

    public long getTimeMillis() {
        return bridge.getClockMillis();
    }

    /**
     * The reply window the activity is in now, as the expected-TX-action check compares two
     * readings of it: the mode set and the index of the current slot. It is valid once a mode
     * controller holds a mode; before that the mode reads as FT8.
     */
    public ResponseState currentResponse() {
        FtModeController modes = activity.ftModeController;
        boolean known = modes != null && modes.currentMode != null;
        return new ResponseState(currentMode(), bridge.cycleIndex(), known);
    }

    /** The TX slot (even or odd) chosen in the slot spinner; null while none is chosen. */
    public OperatorId operatorId() {
        int slot = bridge.currentSlot();
        return slot < 0 ? null : OperatorId.values()[slot];
    }

    /** The app's UTC clock, which follows the chosen time source. */
    public long now() {
        return Clock.nowMillis();
    }

    /** UTC time of day, HH:mm:ss, as the log and status lines show it. */
    public String formatTime(long millis) {
        return TIME_FORMAT.get().format(new Date(millis));
    }

    public String formatStamp(long millis) {
        return bridge.formatTimestamp(millis);
    }

    public String timestampFor(long millis) {
        return bridge.formatTimestamp(millis);
    }

    /** The mode the mode controller runs; FT8 until that controller exists. */
    public FtMode currentMode() {
        FtModeController modes = activity.ftModeController;
        return modes == null || modes.currentMode == null ? FtMode.FT8 : modes.currentMode;
    }

    public FtMode digitalMode() {
        return bridge.getCurrentMode();
    }

    public FtMode mode() {
        return bridge.getCurrentMode();
    }

    public Band getBand() {
        return bridge.getCurrentBand();
    }

    /**
     * The dial frequency now lies in band while mode is in use: the RF power setting, which is
     * kept per band, is read again, since a reading of the old band no longer applies.
     */
    public void onEvent(FtMode mode, Band band) {
        RfPowerAdjuster power = activity.rfPowerSetup;
        if (power != null && band != null) {
            power.refresh();
        }
    }

    public Band currentBand() {
        return bridge.getCurrentBand();
    }

    /**
     * A key that names one USB device while it stays plugged in: vendor and product id with the
     * device's bus path, so two radios of the same model get different keys. Null for no device.
     */
    public static String deviceKey(UsbDevice device) {
        if (device == null) {
            return null;
        }
        return device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceName();
    }

    public static String deviceIdentity(UsbDevice device) {
        return deviceKey(device);
    }

    /**
     * Posts task to the main thread; false when the activity is shutting down or the handler's
     * looper has quit.
     */
    public boolean post(Runnable task) {
        if (activity.shuttingDown) {
            return false;
        }
        return activity.mainHandler.post(task);
    }

    public void postTask(Runnable task) {
        bridge.postToUi(task);
    }

    public void enqueue(Runnable task) {
        bridge.postToUi(task);
    }

    public void refresh() {
        bridge.refreshPanels();
    }

    public void refreshAll() {
        bridge.refreshPanels();
    }

    public void refreshPanels() {
        bridge.refreshPanels();
    }

    public void refreshControls() {
        bridge.refreshOperatingPanels();
    }

    public void refreshStation() {
        bridge.refreshRadioDisplay();
    }

    public void refreshRadioState() {
        bridge.refreshRadioState();
    }

    public void refreshState() {
        bridge.refreshRadioState();
    }

    /**
     * Refreshes the radio state; the controls are refreshed as well once no transmission is
     * current any more, so they show what may be started.
     */
    public void refreshState(boolean transmitting) {
        bridge.refreshRadioState();
        if (!transmitting) {
            bridge.refreshControls();
        }
    }

    /** Whether a transmission (the current operation) is still running or being stopped. */
    public boolean currentState() {
        return isOperating();
    }

    public void setActiveDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void trackDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void registerDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void register(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    public void attachDialog(AlertDialog dialog) {
        bridge.setActiveDialog(dialog);
    }

    /**
     * Gives a shown dialog the app's colours: the card background, the positive button in the
     * accent style and the other buttons in the neutral one.
     */
    public void styleDialog(AlertDialog dialog) {
        ThemeColors theme = ThemeColors.a(activity);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(theme.cardBackground));
        }
        ButtonStyler styler = new ButtonStyler(theme, activity.getResources().getDisplayMetrics().density);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                styler.styleButton(button, which == DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    public void runOnUi(Runnable task) {
        bridge.runOnUi(task);
    }

    /** A warning goes to logcat and to the status log, where it is also shown as the detail line. */
    public void warn(String message) {
        Log.w("BelleTo", String.valueOf(message));
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        if (status != null) {
            status.appendLog(message, true);
        } else {
            log(message);
        }
    }

    /** A system notice is kept in the status log without replacing the detail line. */
    public void notice(String message) {
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        if (status != null) {
            status.appendLog(message, false);
        } else {
            log(message);
        }
    }

    /** The radio line of the status panel; empty while no radio summary is shown. */
    public String radioState() {
        StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
        String summary = status == null ? null : status.radioSummary;
        return summary == null ? "" : summary;
    }

    /** The activity that new QSOs are logged to. */
    public Activation currentQso() {
        Activation current = activation;
        if (current != null) {
            return current;
        }
        ActivationStore store = activity.activationStore;
        current = store == null ? null : store.current();
        return current == null ? Activation.current() : current;
    }

    public void setActivation(Activation activation) {
        this.activation = activation;
    }

    /** The id of the activation that the log is kept for now; null for the normal log. */
    public String currentSelection() {
        Activation current = currentQso();
        return current == null ? null : current.id;
    }

    /**
     * Selects the activation with id again as the store holds it now (after an import its QSOs
     * are read anew), or the normal log when the store no longer holds it; then the panels that
     * show it are drawn again.
     */
    public void applySelection(String id) {
        ActivationStore store = activity.activationStore;
        Activation stored = store == null ? null : store.current();
        this.activation = stored != null && id != null && id.equals(stored.id) ? stored : null;
        bridge.refreshPanels();
    }

    public String currentValue() {
        return currentSelection();
    }

    /**
     * The text kept for the recent QSO: the activation the log is kept for now. After a logged
     * QSO it is read and applied again (setRecentText), so the panels show the stored activation
     * with its new contact.
     */
    public String recentText() {
        return currentSelection();
    }

    public void setRecentText(String text) {
        applySelection(text);
    }

    /**
     * The scheduled length of the activation the log is kept for now, in milliseconds; 0 when it
     * has no schedule (Activation.hasSchedule).
     */
    public long durationMillis() {
        Activation current = currentQso();
        return current != null && current.hasSchedule() ? current.endedAtMillis - current.startedAtMillis : 0L;
    }

    /** The scope that worked dupes are counted in: the activity the log is kept for now. */
    public Activation currentScope() {
        return currentQso();
    }

    /** The key of a worked-dupe scope: the activation's id, or the normal log's id. */
    public String scopeKey(Activation scope) {
        return scope == null || scope.id.isEmpty() ? Activation.NORMAL_ID : scope.id;
    }

    /**
     * Makes scope the worked-dupe scope that the QSO list is drawn for; the caller redraws the
     * list, the decodes and the status bar.
     */
    public void applyScope(Activation scope) {
        bridge.activity.workedDupeScope = scopeKey(scope);
    }

    /** The current activation's progress, which the main panel shows while a QSO is active. */
    public ActivityProgress activationTracker() {
        return currentProgress();
    }

    /**
     * The TX window (even or odd slots) of the QSO in progress; null when none is, and the main
     * panel then shows no window.
     */
    public OperatorId currentTxWindow() {
        QsoSession session = activity.qsoSession;
        return session == null ? null : session.getMode();
    }

    public void reapply(String id) {
        applySelection(id);
    }

    /**
     * Which log services the activation's checkboxes may offer: the saved defaults of its program
     * (SettingsStore keeps them per program). An id that is not the activation logged to now has
     * no program here, and gets the defaults of no program.
     */
    public ServiceLogFlags restoreServiceFlags(String activationId) {
        Activation current = currentQso();
        ProgramId program = current != null && current.id.equals(activationId) ? current.program : null;
        return activity.radioStore.activationDefaults(program);
    }

    /**
     * The start dialog's log-service options for program: its saved defaults, and which services
     * are set up now (a QRZ Logbook key stored, Club Log and LoTW delivery switched on).
     */
    public ActivationHelper settingsFor(ProgramId program) {
        SettingsStore store = activity.radioStore;
        boolean qrzReady;
        try {
            // A stored key that cannot be read back counts as not set up.
            qrzReady = !store.loadQrzLogbookKey().mode.isEmpty();
        } catch (Exception e) {
            qrzReady = false;
        }
        boolean clubLogReady;
        try {
            clubLogReady = store.loadClublogCredentials().enabled;
        } catch (Exception e) {
            clubLogReady = false;
        }
        return new ActivationHelper(store.activationDefaults(program), qrzReady, clubLogReady,
                store.loadLotwDelivery().enabled);
    }

    /**
     * A QSO was logged with both sides acknowledged: the activation's count towards qualifying
     * has changed, so the operating panels that show its progress are drawn again.
     */
    public void onQsoLogged() {
        bridge.refreshOperatingPanels();
    }

    /** The runtime has attached: the panels and the radio state are shown from now on. */
    public void start() {
        bridge.refreshPanels();
        bridge.refreshRadioState();
    }

    /**
     * After the receive log was cleared: the markers of the cleared decodes go from the waterfall,
     * and no CQ answer among them may still start a QSO.
     */
    public void resetAll() {
        bridge.clearSpotMarkers();
        bridge.clearCqResponse();
        bridge.consumeCqResponseWindow();
    }

    /** Stops operating: cancels queued transmissions and stops the running one. */
    public void stop() {
        TxController tx = activity.txController;
        if (tx != null) {
            tx.stop("operating stopped", false);
            tx.cancelPending();
        }
    }

    public void show(String message) {
        bridge.showMessage(message);
    }

    /** The activity the log is kept for now: the normal log or the running activation. */
    /**
     * The outbound feeds as the spots dialog reports them: the PSK Reporter upload state (store;
     * nothing pending while no uploader runs), the POTA feed's last state (index; null without a
     * spot poller) and the time of the reading (version).
     */
    public ReceiveWindowHistory getFeedStatus() {
        MainActivity activity = bridge.activity;
        BackgroundWriter uploads = activity.background;
        UploadState upload = uploads == null || uploads.handler.state == null
                ? new UploadState(0, 0L) : uploads.handler.state;
        NwsAlertSet pota = null;
        SpotPoller poller = activity.spotPoller;
        if (poller != null) {
            QsoSyncManager feeds = poller.spotStore;
            // The feeds' lock first, then the program's state, as the feed updates take them.
            synchronized (feeds.lock) {
                pota = feeds.getProgramState(ProgramId.POTA).snapshot();
            }
        }
        return new ReceiveWindowHistory(upload, pota, now());
    }

    public Activation currentActivation() {
        return currentQso();
    }

    public Activation activeActivation() {
        return currentQso();
    }

    public Activation getActivation() {
        return currentQso();
    }

    /**
     * The diagnostics export text at now: the report heading, then the header line, the TX trace
     * counters and the state dump. A section that fails is named in the report and the others
     * still go in, as DiagnosticsSupplier kind 3 builds its report.
     */
    public String buildDiagnostics(long now) {
        DiagnosticsReport report = new DiagnosticsReport(now);
        DiagnosticsReport2[] sections = {
                new DiagnosticsReport2(0, activity),
                new DiagnosticsReport2(1, activity),
                new DiagnosticsReport2(2, this)};
        for (DiagnosticsReport2 section : sections) {
            try {
                section.writeDiagnostics(report);
            } catch (RuntimeException failure) {
                report.append3("Diagnostics contributor failed: ");
                report.append3(failure.getClass().getSimpleName());
                report.append3("\n");
            }
        }
        return report.report.toString();
    }

    /**
     * The QRZ upload default of an activation program, kept per program in the app preferences.
     * Its save result is not reported.
     */
    public void setQrzDefault(ProgramId program, boolean enabled) {
        if (program == null) {
            return;
        }
        activity.preferences.edit().putBoolean(SettingsStore.qrzLogbookActivationKey(program), enabled).apply();
    }

    /**
     * Saves the station setup panel through the full station save (OperatorTaskRunnable kind 4) off
     * the UI thread, and hands done the Outcome on the UI thread. The panel's controls give the
     * callsign, CQ message, Max CQ, message retry, DT warning (seconds, saved in ms), decode effort,
     * automation level, background receive and the "honor a fresh inbound R report" choice; the
     * operating area is the one the station geography (which the attach loads) gives the callsign
     * and grid, or the stored one for a station it does not place; the grid, SWR protection and AP
     * decode policy have controls of their own and are saved as they stand. The CQ message is kept
     * under the current activity's key too.
     */
    public void applySettings(boolean honorFreshRReport, Consumer done) {
        StationSetupPanel panel = activity.views.mapController;
        RuntimeServiceHub settings = activity.settings;
        double dtWarningSeconds;
        try {
            dtWarningSeconds = Double.parseDouble(DecodeQueue.readText((EditText) panel.controls[5]));
        } catch (NumberFormatException e) {
            dtWarningSeconds = 0.5;
        }
        String callsign = DecodeQueue.readText((EditText) panel.controls[1]);
        Geography geography = activity.appState.geography;
        String area = geography == null ? "" : geography.resolveGroup(callsign, settings.grid()).shortLabel();
        ServerConfig config = new ServerConfig(callsign, settings.grid(),
                area.isEmpty() ? new SettingsStore(settings.preferences, -1, false).getOperatingJurisdiction() : area,
                CallsignFormatter.sanitize(DecodeQueue.readText((EditText) panel.cqMessageField)),
                parseCount((EditText) panel.maxAttemptsField, 20), parseCount((EditText) panel.controls[6], 7),
                settings.preferences.getInt("swr_protection_tenths", 25), (int) Math.round(dtWarningSeconds * 1000.0),
                settings.loadDecodePolicy(), PortSettings.values()[panel.effortSeek.getProgress()],
                OperatingMode.values()[((SeekBar) panel.controls[4]).getProgress()],
                ((CheckBox) panel.controls[2]).isChecked(), honorFreshRReport);
        String cqKey = (String) new TaskSupplier(5, activity.components.mainPanel).get();
        settings.runSave("station-settings-save", new OperatorTaskRunnable(settings, config, cqKey, 4), done);
    }

    /** A count field's number; text that is no number gives the fallback. */
    private static int parseCount(EditText field, int fallback) {
        try {
            return Integer.parseInt(DecodeQueue.readText(field));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The ClubLog upload default of an activation program; false when it could not be saved. */
    public boolean setClubLogDefault(ProgramId program, boolean enabled) {
        return new SettingsStore(activity.preferences, 2).setActivationDefault(program, enabled);
    }

    /** The LoTW upload default of an activation program; false when it could not be saved. */
    public boolean setLotwDefault(ProgramId program, boolean enabled) {
        return new SettingsStore(activity.preferences, 6).setActivationDefault(program, enabled);
    }

    /**
     * The station's grid locator cut to maxLength characters (4 or 6); a shorter grid is returned
     * as it is.
     */
    public String gridSquare(int maxLength) {
        String grid = activity.stationProfile == null ? null : activity.stationProfile.grid();
        grid = grid == null ? "" : grid.trim().toUpperCase(Locale.US);
        return grid.length() > maxLength ? grid.substring(0, maxLength) : grid;
    }

    /**
     * The field readiness the activation dialog shows, as an ExchangeBuilder in its readiness form
     * (errors in settings, warnings in session; readinessMessage words them). Blockers come in
     * the order radio, reference, storage; GPS and, where the program spots automatically, the
     * Internet only warn.
     */
    public ExchangeBuilder getReadiness() {
        Activation activation = currentActivation();
        boolean radioReady = bridge.hasActiveRadio() && selectedReceiveDevice() != null;
        ClockOwnerRef clock = activity.clockHolder;
        boolean gpsFresh = clock != null && clock.service != null && clock.service.clock.hasFreshGpsFix();
        boolean referenceValid = activation.isValid();
        File logDir = activity.logbookManager == null ? null : activity.logbookManager.filesDir;
        boolean storageWritable = logDir != null && logDir.canWrite();
        ActivityMode programMode = activation.isProgramActivation() ? ActivationPrograms.findByKey(activation.program) : null;
        boolean internetRequired = programMode != null && programMode.has(LogFeature.AUTOMATIC_SPOTTING);
        ArrayList errors = new ArrayList<>();
        ArrayList warnings = new ArrayList<>();
        if (!radioReady) errors.add("Radio or USB audio is not ready");
        if (!referenceValid) errors.add("Activation reference is missing or invalid");
        if (!storageWritable) errors.add("Log storage is not writable");
        if (!gpsFresh) warnings.add("GPS time/location is not currently locked");
        if (internetRequired && !isOnline()) warnings.add("Automatic spotting is waiting for Internet");
        return new ExchangeBuilder(errors, warnings, null);
    }

    /**
     * Every QSO of the log as the logbook view holds it now, copied so the caller may sort or
     * filter it; empty before the logbook is set up.
     */
    public ArrayList snapshotQsos() {
        LogbookManager logbook = activity.logbookManager;
        return logbook == null ? new ArrayList<>() : new ArrayList<>(logbook.logView.primaryItems);
    }

    /**
     * Writes qsos as one ADIF file under the log folder and offers it to share, off the UI thread
     * (AdifExporter writes it, DispatchTask's export kind shares it or reports the failure). scope
     * names the selection in the export log line, e.g. "filtered" or "activity".
     */
    public void exportAdif(ArrayList qsos, String scope) {
        ArrayList groups = new ArrayList<>();
        groups.add(new ArrayList<>(qsos));
        exportGroups(groups, scope);
    }

    /**
     * Activity logs: one ADIF file for each activation group (its QSOs), offered together. A
     * list that already holds QSO lists is exported as it is.
     */
    public void presentList(ArrayList activities, String scope) {
        ArrayList groups = new ArrayList<>();
        for (Object activity : activities) {
            if (activity instanceof ActivationGroup group) {
                groups.add(new ArrayList<>(group.entries));
            } else if (activity != null) {
                groups.add(new ArrayList<>((List) activity));
            }
        }
        exportGroups(groups, scope);
    }

    private void exportGroups(ArrayList groups, String scope) {
        AdifExporter exporter = new AdifExporter(activity.controllers.clockHost, groups, bridge.getClockMillis(), scope);
        QsoLogStore share = new QsoLogStore(activity, bridge, null);
        AdifExportJob job = exporter::exportAdif;
        if (!activity.dispatcher.post(new DispatchTask(29, share, job), "export-adif")) {
            showMessage("ADIF export cannot start while BelleTo is stopping.");
        }
    }

    /** An activation card's Export ADIF: the same export, for that activation's QSOs. */
    public void launch(ArrayList qsos, String scope) {
        exportAdif(qsos, scope);
    }

    /** The logbook's QSOs as the list views and their row actions read them. */
    public ArrayList getQsos() {
        return snapshotQsos();
    }

    public ArrayList getRecords() {
        return snapshotQsos();
    }

    /**
     * A logged QSO's history (its timeline and service receipts) read off the UI thread and handed
     * to onResult on it; null when there is none or it cannot be read, or when the read cannot
     * start while the activity stops.
     */
    public void loadHistory(QsoRecord2 record, Consumer onResult) {
        LogbookManager logbook = activity.logbookManager;
        Runnable load = () -> {
            QsoDiagnostics history;
            try {
                history = logbook == null ? null : logbook.readQso(record);
            } catch (RuntimeException | LinkageError e) {
                history = null;
            }
            QsoDiagnostics result = history;
            post(() -> onResult.accept(result));
        };
        if (!activity.scopedTasks.submit(load, "qso-history-load")) {
            onResult.accept(null);
        }
    }

    /** The same QSOs under the name the log management dialog counts them by. */
    public ArrayList allEntries() {
        return snapshotQsos();
    }

    /** The heading of the activation dialog: the label of the activity logged to now. */
    public String getTitle() {
        return currentQso().title;
    }

    /**
     * Who is on the air now: the running activation's program and first reference with the
     * station callsign; the empty identity while the normal log is kept.
     */
    public OperatorIdentity current() {
        Activation current = currentQso();
        if (current == null || !current.isActive()) {
            return OperatorIdentity.empty();
        }
        String callsign = activity.stationProfile == null ? "" : activity.stationProfile.callsign();
        return new OperatorIdentity(current.program, callsign, current.defaultReference);
    }

    /**
     * The contacts logged so far under activation, newest first, from the log view (which groups
     * the records of each activation session by its id); empty before the log is loaded.
     */
    public ArrayList<QsoRecord2> activationContacts(Activation activation) {
        LogbookManager logbook = activity.logbookManager;
        OrderedListState view = logbook == null ? null : logbook.logView;
        if (view == null || activation == null) {
            return new ArrayList<>();
        }
        return new ArrayList<QsoRecord2>((List) view.itemsByName.getOrDefault(activation.id, Collections.EMPTY_LIST));
    }

    /** How far the current activation is towards qualifying, counted over today's (UTC) contacts. */
    public ActivityProgress currentProgress() {
        Activation current = currentQso();
        ArrayList<QsoRecord2> contacts = activationContacts(current);
        return ActivityProgress.build(current.program, contacts,
                DateUtils.format(DateUtils.compactDateFormatter, bridge.getClockMillis())).withContacts(contacts);
    }

    /** The activation's progress line as its dialog shows it; the queue panel redraws the dialog when it changes. */
    public String primaryState() {
        ActivityProgress progress = getProgress();
        return progress == null ? "" : progress.describe(getDisplayOptions());
    }

    /** The activation's readiness errors and warnings as its dialog lists them; a change redraws the dialog. */
    public String secondaryState() {
        ExchangeBuilder readiness = getReadiness();
        return readiness.settings + "/" + readiness.session;
    }

    public ActivityProgress getProgress() {
        return currentProgress();
    }

    /**
     * What ActivityProgress.describe needs to show the UTC day rollover: the local time of day, in
     * milliseconds, at which the UTC date changes.
     */
    public long progressInput() {
        long now = bridge.getClockMillis();
        return Math.floorMod((long) TimeZone.getDefault().getOffset(now), 86_400_000L);
    }

    public long getDisplayOptions() {
        return progressInput();
    }

    public long nowSeconds() {
        return bridge.getClockMillis() / 1000L;
    }

    public void refreshOperatingView() {
        bridge.refreshOperatingView();
    }

    /** A button in the app's neutral style. */
    public void styleButton(Button button) {
        new ButtonStyler(ThemeColors.a(activity), activity.getResources().getDisplayMetrics().density)
                .styleButton(button, false);
    }

    public boolean isNetworkAvailable() {
        return isOnline();
    }

    /** The space-weather and terrain monitors' network check (Platform.Host). */
    public boolean isConnected() {
        return isOnline();
    }

    /** Whether the active network reaches the Internet (validated), as the spot polling needs. */
    public boolean isOnline() {
        return new AndroidEnvProbe(activity, 0).hasValidatedNetwork();
    }

    /** Whether the app may record audio (the receive path and the calibration need it). */
    public boolean hasRecordPermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasAudioPermission() {
        return hasRecordPermission();
    }

    /** The USB device chosen in the radio setup, or null when none is chosen or listed. */
    public UsbDevice currentUsbDevice() {
        AudioRouteSelector routes = activity.audioRouteSelector;
        return routes == null ? null : routes.selectedUsbDevice();
    }

    public UsbDevice usbDevice() {
        return currentUsbDevice();
    }

    /** Picks the radio setup's USB and audio devices again, after the device list changed. */
    public void refreshSelection() {
        AudioRouteSelector routes = activity.audioRouteSelector;
        if (routes != null) {
            routes.refresh();
        }
    }

    /** The RX audio input chosen in the radio setup, or null when none is chosen or it is gone. */
    public AudioDeviceInfo selectedReceiveDevice() {
        AudioRouteSelector routes = activity.audioRouteSelector;
        return routes == null ? null : routes.findSelectedAudio();
    }

    public AudioDeviceInfo selectedRxDevice() {
        return selectedReceiveDevice();
    }

    /** The TX audio output chosen in the radio setup, or null when none is chosen or it is gone. */
    public AudioDeviceInfo selectedTxDevice() {
        AudioRouteSelector routes = activity.audioRouteSelector;
        return routes == null ? null : routes.getPreferredTxDevice();
    }

    public AudioDeviceInfo captureDevice() {
        return selectedReceiveDevice();
    }

    public AudioDeviceInfo activeAudioDevice() {
        return selectedReceiveDevice();
    }

    /** The AP decode policy from the settings; SHOW_ONLY when unset or unknown. */
    public ApDecodeMode apMode() {
        return new OperatingSettings(activity.preferences).getApDecodeMode();
    }

    public ApDecodeMode decodePolicy() {
        return apMode();
    }

    /** The USB device of the radio: the one chosen in the radio setup. */
    public UsbDevice attachedDevice() {
        return currentUsbDevice();
    }

    public UsbDevice getUsbDevice() {
        return currentUsbDevice();
    }

    /** The radio's audio device that is measured: the RX input the app records from. */
    public AudioDeviceInfo getAudioDevice() {
        return selectedReceiveDevice();
    }

    /** The source that rules the app clock now; "unavailable" before the clock is set up. */
    public String clockSourceName() {
        ClockOwnerRef clock = activity.clockHolder;
        if (clock == null || clock.service == null) {
            return "unavailable";
        }
        return clock.service.buildStatus().sourceName;
    }

    /** The app clock's authority, source and freshness, for the diagnostics report. */
    public String clockStatus() {
        ClockOwnerRef clock = activity.clockHolder;
        if (clock == null || clock.service == null) {
            return "unavailable";
        }
        ClockState2 state = clock.service.buildStatus();
        return state.authorityStatus + " (source " + state.sourceName + ", " + state.freshness + ")";
    }

    /** The radio that transmissions go out on: the chosen USB device, or "no radio". */
    public String describeRadio() {
        UsbDevice device = currentUsbDevice();
        return device == null ? "no radio" : UsbAudioUtils.describeUsbDevice(device);
    }

    /** The diagnostics' status line: the radio summary the status bar shows. */
    public String describeStatus() {
        String summary = radioState();
        return summary.isEmpty() ? "Radio: no status yet" : summary;
    }

    /** The diagnostics' session line: the activity being logged, with mode and band. */
    public String describeSession() {
        Band band = currentBand();
        return "Activity: " + activityLabel() + " \u00b7 mode " + currentMode().name()
                + " \u00b7 band " + (band == null ? "none" : band.name());
    }

    /** The diagnostics' links line: the radio's USB device and the chosen RX and TX audio. */
    public String describeLinks() {
        AudioDeviceInfo rx = selectedReceiveDevice();
        AudioDeviceInfo tx = selectedTxDevice();
        return "USB: " + describeRadio()
                + " \u00b7 RX audio: " + (rx == null ? "none" : AlignmentWindow.describe(rx))
                + " \u00b7 TX audio: " + (tx == null ? "none" : AlignmentWindow.describe(tx));
    }

    /** The activity the log is kept for now, as shown to the operator. */
    public String activityLabel() {
        return currentActivation().label();
    }

    public UsbDevice selectedUsbDevice() {
        return currentUsbDevice();
    }

    public boolean isOperating() {
        return bridge.isTxBusy();
    }

    public void stopSnapshot() {
        bridge.stopRadioPolling();
    }
}
