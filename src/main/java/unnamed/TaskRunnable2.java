/*
 * One Runnable carries one of seven small jobs, picked by kind, and each job casts its inputs back
 * from the untyped owner, first and second fields plus the boolean third. Kinds 0 to 5 handle, in
 * turn: finishing an activation dialog, a Club Log check result, a failed watch-storage write, a
 * session backup, a QSO backup and a retry-limit message. Any other kind runs the startup
 * continuation after permissions, which restores the waterfall, attaches the device and spots
 * listeners, and applies the stored mode and CQ slot. It then either prompts for a callsign or
 * queues the mode-change action. The creator must pass objects of the types the chosen kind casts
 * to, or run throws ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    /**
     * The only typed argument; each kind gives it its own meaning, such as approval, success, or
     * whether to announce the outcome.
     */
    public final boolean third;

    public TaskRunnable2(Object owner, Object first, Object second, boolean third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                /* ActivationDialogController */
                {
                    // first is a one-element holder whose slot is compared by identity with the
                    // controller's current dialog.
                    ActivationDialogController controller = (ActivationDialogController) this.owner;
                    AlertDialog[] dialog = (AlertDialog[]) this.first;
                    boolean approved = this.third;
                    boolean[] stopExpiry = (boolean[]) this.second;

                    /* drop the reference only if it still points at this dialog */
                    if ((AlertDialog) controller.dialog == dialog[0]) {
                        controller.dialog = null;
                    }
                    // stopExpiry is a one-element array shared by reference, so setting it before
                    // calling releaseGnss means an approval drops the dialog's GNSS hold at most
                    // once for that shared flag.
                    if (approved && !stopExpiry[0]) {
                        stopExpiry[0] = true;
                        controller.sessionAlt.releaseGnss();
                    }
                    return;
                }
            case 1:
                /* ClubLogPanel */
                {
                    ClubLogPanel panel = (ClubLogPanel) this.owner;
                    Object oldKey = this.first;
                    Button button = (Button) this.second;
                    boolean ok = this.third;
                    /* ignore callbacks that belong to an older verification request */
                    if (panel.pendingKey == oldKey && oldKey != null) {
                        // The button is re-enabled only for the request still pending, so a late
                        // reply to an older request leaves the newer request's UI alone.
                        button.setEnabled(true);
                        if (ok) {
            // On success the status line names the account returned by the Club Log helper.
            panel.statusView.setText(panel.context.getString(R.string.clublog_check_passed, panel.clubLog.accountName()));
                        } else {
                            panel.statusView.setText(R.string.clublog_check_failed);
                        }
                    }
                    return;
                }
            case 2:
                /* QsoCompletionController */
                {
                    QsoCompletionController controller = (QsoCompletionController) this.owner;
                    Throwable failure = (Throwable) this.first;
                    String stage = (String) this.second;
                    boolean invalidateLevels = this.third;
                    MainActivity activity = ((ActivityBinding) controller.workflow).activity;
                    // The controller is marked inactive before any UI work, so the flag is already
                    // cleared even if showing the error throws.
                    controller.active = false;
                    // Example: stage "insert" with a failure whose message is null yields "Decode
                    // watch storage failed: insert: unknown failure".
                    String message = "Decode watch storage failed: " + stage + ": "
                            + (failure.getMessage() == null ? "unknown failure" : failure.getMessage());

                    ((ActivityBinding) activity.components.binding).showError(message);
                    // When third is true the cooldowns are saved again through
                    // saveCooldowns(false); otherwise only a notice says saving will be retried.
                    if (invalidateLevels) {
                        controller.saveCooldowns(false);
                    } else {
                        ((ActivityBinding) activity.components.binding).showNotice("Watch alert cooldown could not be saved; it will be retried.");
                    }
                    return;
                }
            case 3:
                /* RadioOperatingController */
                {
                    RadioOperatingController controller = (RadioOperatingController) this.owner;
                    ConfigSnapshot config = (ConfigSnapshot) this.first;
                    String session = (String) this.second;
                    boolean announce = this.third;
                    // The persistence controller keeps its SessionHost in third; the screen's
                    // bridge is reached through it.
                    MainActivityBridge bridge = ((SessionHost) controller.third).binding.bridge;
                    try {
                        // The config is serialised to JSON, stamped with the bridge's formatting
                        // of the clock time, and handed with the session string to
                        // writeSessionFile, which returns the written file.
                        String json = ((StateExporter) controller.listener).toJson(config);
                        String stamp = bridge.formatTimestamp(Clock.now.getAsLong());
                        File file = ((LogbookManager) controller.first).writeSessionFile(json, session, stamp);
                        if (announce) {
                            bridge.logWarning("Session backup written:\n" + file.getAbsolutePath());
                        }
                    } catch (Exception | LinkageError exception) {
                        // The failure always goes to the controller's log; the visible warning,
                        // like the success message with the file path, appears only when announce
                        // is true.
                        controller.log("Session backup failed: " + RadioOperatingController.failureMessage(exception));
                        if (announce) {
                            bridge.logWarning("Session backup failed: " + RadioOperatingController.failureMessage(exception));
                        }
                    }
                    return;
                }
            case 4:
                /* RadioOperatingController */
                {
                    final RadioOperatingController controller = (RadioOperatingController) this.owner;
                    Activation completed = (Activation) this.first;
                    String exchange = (String) this.second;
                    boolean automatic = this.third;
                    // The same persistence controller as the session backup's (kind 3).
                    MainActivityBridge bridge = ((SessionHost) controller.third).binding.bridge;
                    try {
                        // The backup is given the completed activation, the exchange text and a
                        // formatted timestamp, and returns the written file.
                        File file = ((LogbookManager) controller.first).backupQso(completed, exchange,
                                bridge.formatTimestamp(Clock.now.getAsLong()));
                        if (automatic) {
                            bridge.logWarning("QSO log backup written:\n" + file.getAbsolutePath());
                        }
                    } catch (Exception | LinkageError exception) {
                        // Failures are always logged through the bridge; the warning with the same
                        // message is added only when the third flag is set.
                        bridge.logFailure("QSO log backup failed: " + exception.getMessage());
                        if (automatic) {
                            bridge.logWarning("QSO log backup failed: " + exception.getMessage());
                        }
                    }
                    return;
                }
            case 5:
                /* QsoActionPanel */
                {
                    QsoActionPanel panel = (QsoActionPanel) this.owner;
                    String callsign = (String) this.first;
                    boolean continuePending = this.third;
                    CqMessage parameters = (CqMessage) this.second;
                    ((MainActivityBridge) panel.host).logMessage("Retry limit reached for " + callsign
                            + (continuePending ? ". Continuing with waiting caller " : ". Waiting caller was not started: ")
                            + parameters.name + ".");
                    return;
                }

            default:
                /* PermissionSequence */
                {
                    // Here first is the saved-instance Bundle, second a Bundle handed on to the
                    // mode-change action, and third a flag passed through to that action
                    // unchanged.
                    final PermissionSequence permissions = (PermissionSequence) this.owner;
                    Bundle saved = (Bundle) this.first;
                    boolean continueAfterReset = this.third;
                    Bundle splashMilestones = (Bundle) this.second;
                    MainPanelController panelController = (MainPanelController) permissions.host.activity.components.mainPanel;
                    // The frame last kept in MainActivity is the default; a saved Bundle holding
                    // "waterfall_pixels" replaces it with a frame rebuilt from the stored pixels,
                    // noise floor and row count, and the row count defaults to 0.
                    SpectrumFrame savedFrame = MainActivity.lastSpectrumFrame;
                    if (saved != null && saved.containsKey("waterfall_pixels")) {
                        savedFrame = new SpectrumFrame(
                                saved.getIntArray("waterfall_pixels"),
                                null,
                                saved.getDoubleArray("waterfall_noise_floor"),
                                saved.getInt("waterfall_rows", 0)
                        );
                    }
                    WaterfallView waterfallView = panelController.host.activity.views.waterfall;
                    /* restore the saved waterfall only when its size matches this view */
                    if (waterfallView != null && savedFrame != null && savedFrame.pixels != null
                            && ((int[]) savedFrame.pixels).length == WaterfallView.BIN_COUNT * 320) {
                        synchronized (waterfallView.lock) {
                            // All buffer and state changes below happen inside the view's lock,
                            // starting with a new analysis token and a buffer cleared to the
                            // background colour.
                            waterfallView.analysisToken++;
                            waterfallView.waterfallBuffer.reset(waterfallView.backgroundColor);
                            // The second length check compares against the buffer's own row array
                            // after the reset, so rows are copied only when both sizes agree.
                            if (savedFrame.pixels != null
                                    && ((int[]) savedFrame.pixels).length == ((int[]) waterfallView.waterfallBuffer.rows).length) {
                                // Rows come from the bottom of the saved image: with rowCount 100,
                                // firstRow is 220 and rows 220 to 319 are pushed in ascending
                                // order; the clamp means a negative count copies nothing and a
                                // count above 320 copies all 320.
                                int rowCount = Math.max(0, Math.min(320, savedFrame.rowCount));
                                int firstRow = 320 - rowCount;
                                for (int row = 0; row < rowCount; row++) {
                                    int sourceRow = firstRow + row;
                                    int offset = sourceRow * waterfallView.waterfallBuffer.width;
                                    // A row's marker byte is used only when the marker array has
                                    // exactly 320 entries, otherwise it is 0; a nonzero marker
                                    // passes true and the row's first pixel, and a zero marker
                                    // passes false and 0.
                                    byte noise = (savedFrame.rowMarkers != null && ((byte[]) savedFrame.rowMarkers).length == 320)
                                            ? ((byte[]) savedFrame.rowMarkers)[sourceRow] : 0;
                                    waterfallView.waterfallBuffer.pushRow(
                                            Arrays.copyOfRange((int[]) savedFrame.pixels, offset, offset + waterfallView.waterfallBuffer.width),
                                            noise != 0,
                                            noise == 0 ? 0 : ((int[]) savedFrame.pixels)[offset],
                                            noise);
                                }
                            }
                            // The noise floor is cloned so the view does not share the saved
                            // array; when it is absent the holder becomes null.
                            waterfallView.noiseTracker.holder = savedFrame.noiseFloor != null
                                    ? ((double[]) savedFrame.noiseFloor).clone() : null;
                            // The analysis, report, polarity, transmit-slot and sample state is
                            // reset, so the restored image carries no earlier analysis state.
                            waterfallView.analyzing = false;
                            waterfallView.pendingReport = false;
                            waterfallView.polarityState = 0;
                            waterfallView.lastTxSlot = Long.MIN_VALUE;
                            waterfallView.hasSamples = false;
                        }
                        // A fresh bitmap is built outside the lock and filled from the buffer rows
                        // with stride BIN_COUNT, then invalidate schedules a redraw.
                        waterfallView.bitmap = Bitmap.createBitmap(WaterfallView.BIN_COUNT, 320, Bitmap.Config.ARGB_8888);
                        waterfallView.bitmap.setPixels((int[]) waterfallView.waterfallBuffer.rows, 0, WaterfallView.BIN_COUNT,
                                0, 0, WaterfallView.BIN_COUNT, 320);
                        waterfallView.invalidate();
                    }

                    /* re-attach the selection and focus listeners */
                    MainActivityBridge activityBridge = (MainActivityBridge) ((RuntimeServiceHub) permissions.host.activity.components.services).target;
                    AudioRouteSelector audioRoute = activityBridge.activity.audioRoutes;
                    // The current audio selection is recorded before the three spinner listeners
                    // are attached; SelectorBinding indices 0, 1 and 2 tie each listener to the
                    // USB, receive and transmit spinner.
                    audioRoute.lastSelection = audioRoute.currentSelection();
                    SelectorBinding soundChangeStartup = new SelectorBinding(audioRoute, 0);
                    audioRoute.usbSpinner.setOnItemSelectedListener(new DeviceSpinnerListener(soundChangeStartup));
                    soundChangeStartup = new SelectorBinding(audioRoute, 1);
                    audioRoute.rxSpinner.setOnItemSelectedListener(new DeviceSpinnerListener(soundChangeStartup));
                    soundChangeStartup = new SelectorBinding(audioRoute, 2);
                    audioRoute.txSpinner.setOnItemSelectedListener(new DeviceSpinnerListener(soundChangeStartup));
                    SpotsTitleBar spotsTitleBar = activityBridge.activity.spotsTitleBar;
                    OperatorId operatorId = null;
                    // The filter spinner's selected item becomes the delegate only when it is an
                    // OperatorId; any other item, or no selection, leaves the delegate null.
                    Object filterValue = ((Spinner) spotsTitleBar.pskCountView).getSelectedItem();
                    if (filterValue instanceof OperatorId) {
                        operatorId = (OperatorId) filterValue;
                    }
                    final LocalCacheStore state = new LocalCacheStore(7, '\0');
                    state.delegate = operatorId;
                    // After this spinner listener, each of the seven title-bar text fields gets a
                    // FocusChangeListener with its own index, 0 to 6, in the order shown.
                    SlotSpinnerListener marker1 = new SlotSpinnerListener(spotsTitleBar, state);
                    ((Spinner) spotsTitleBar.pskCountView).setOnItemSelectedListener(marker1);
                    ((EditText) spotsTitleBar.potaCountView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 0));
                    ((EditText) spotsTitleBar.sotaCountView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 1));
                    ((EditText) spotsTitleBar.wwffCountView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 2));
                    ((EditText) spotsTitleBar.spaceWeatherView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 3));
                    ((EditText) spotsTitleBar.bandView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 4));
                    ((EditText) spotsTitleBar.modeView).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 5));
                    ((EditText) spotsTitleBar.holder).setOnFocusChangeListener(new FocusChangeListener(spotsTitleBar, 6));

                    ((RuntimeServiceHub) permissions.host.activity.components.services).applyTxLock(true);
                    // The services target is read again after applyTxLock, not reused from above,
                    // before the stored operating mode is looked up.
                    MainActivityBridge operatingBridge = (MainActivityBridge) ((RuntimeServiceHub) permissions.host.activity.components.services).target;
                    FtMode startupMode;
                    try {
                        ActivityBinding startupBinding = (ActivityBinding) operatingBridge.activity.components.binding;
                        RuntimeServiceHub startupServices = startupBinding.bridge.activity.preferenceHub;
                        // With no preference hub the mode falls back to FT8's name; a stored name
                        // that is no FtMode constant makes valueOf throw IllegalArgumentException,
                        // which is caught below to choose FT8.
                        String storedMode = startupServices == null ? FtMode.FT8.name()
                                : ((SharedPreferences) startupServices.target).getString("mode", FtMode.FT8.name());
                        startupMode = FtMode.valueOf(storedMode);
                    } catch (IllegalArgumentException ignored) {
                        startupMode = FtMode.FT8;
                    }
                    operatingBridge.changeOperatingMode(startupMode, false);
                    MainActivityBridge parityBridge = (MainActivityBridge) ((RuntimeServiceHub) permissions.host.activity.components.services).target;
                    SharedPreferences parityStore = parityBridge.activity.settingsStore.preferences;
                    String parityName = "EVEN";
                    // The stored slot is trimmed and upper-cased, so " odd " selects ODD; any
                    // other value, including empty, gives EVEN.
                    if ("ODD".equals(SettingsStore.trimOrEmpty(
                            parityStore.getString("cq_slot", "EVEN")).toUpperCase(Locale.US))) {
                        parityName = "ODD";
                    }
                    // The spinner position is the index of the OperatorId constant whose name
                    // matches; if no constant has that name, the selection is left unchanged.
                    for (int parityChoice = 0; parityChoice < OperatorId.values().length; parityChoice++) {
                        if (OperatorId.values()[parityChoice].name().equals(parityName)) {
                            parityBridge.activity.views.slotSpinner.setSelection(parityChoice);
                            break;
                        }
                    }

                    // The mode-change action carries the splash Bundle and the flag; runAction
                    // wraps it for the callsign dialog.
                    final ModeChangeAction action = new ModeChangeAction(8, permissions, splashMilestones, continueAfterReset);
                    MainPanelController callsignController = (MainPanelController) permissions.host.activity.components.mainPanel;
                    SwitchTask runAction = new SwitchTask(14, callsignController, action);
                    MainActivityBridge coordinator = callsignController.host;
                    RadioOperatingController operatingController = coordinator.activity.views.operatingController;
                    SettingsStore settings = (SettingsStore) operatingController.second;
                    // A callsign of valid shape only records that the prompt is done; an invalid
                    // one shows the setup dialog the first time only.
                    if (BelletoUtils.hasCallsignShape(settings.callsign())) {
                        if (!settings.preferences.getBoolean("callsign_prompted", false)) {
                            settings.preferences.edit().putBoolean("callsign_prompted", true).apply();
                        }
                    } else if (!settings.preferences.getBoolean("callsign_prompted", false)) {
                        settings.preferences.edit().putBoolean("callsign_prompted", true).apply();
                        operatingController.showCallsignDialog(R.string.callsign_setup_title,
                                R.string.callsign_setup_explanation, R.string.later, null, runAction);
                        // After the dialog is shown the action is neither queued nor run here;
                        // only runAction, passed to the dialog, refers to it.
                        return;
                    }
                    // When no prompt is shown, including an invalid callsign that was already
                    // prompted for, the action goes to the startup queue; if enqueue refuses it,
                    // it runs at once on this thread.
                    if (!coordinator.activity.views.startupQueue.enqueue(action)) {
                        action.run();
                    }
                }
        }
    }

    /**
     * Assigns the same fields as the first constructor; only the parameter order of second and
     * third is swapped.
     */
    public TaskRunnable2(Object owner, Object first, boolean third, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.third = third;
        this.second = second;
    }
}
