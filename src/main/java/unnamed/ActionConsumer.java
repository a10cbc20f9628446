/*
 * Dispatches one Consumer callback to one of many behaviours chosen by value. Each kind casts
 * target and base to its own types and treats the accepted object as its argument, so the kind,
 * the two captured objects and the argument must match or the casts throw. Kind 3 builds the ADIF
 * import preview dialog. Kinds 7 to 14 handle failures of queued LogStore work, several of them by
 * logging a warning and posting a failure task to the UI thread. Kinds 1 and 16 end by passing a
 * Boolean to another ActionConsumer held in base.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;
import app.belleto.app.SettingsApplier;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public final class ActionConsumer implements Consumer {
    /**
     * Selects the branch in accept. Any value not matched by cases 0 to 21 runs the default
     * branch, which expects a SettingsSaver target.
     */
    public final int value;
    /**
     * The type expected here depends on value. A wrong pairing is only detected as a
     * ClassCastException when accept runs, not at construction.
     */
    public final Object target;
    public final Object base;

    /**
     * The constructor stores its arguments unchecked.
     */
    public ActionConsumer(int i, Object target, Object base) {
        this.value = i;
        this.target = target;
        this.base = base;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.value) {
            // Runs only when the settings result is ok and its LookupResult succeeded. It then
            // sends QRT for the activation, saves its reference and call, and resets the CQ
            // message; any other result does nothing.
            case 0: {
                ActivationController controller = (ActivationController) this.target;
                Activation activation = (Activation) this.base;
                SettingsResult result = (SettingsResult) obj;
                MainActivityBridge activityBridge = (MainActivityBridge) controller.host;
                if (result.isOk() && ((LookupResult) result.value).isSuccess()) {
                    activityBridge.sendPotaQrt(activation);
                    activityBridge.saveLastCall(activation.reference, activation.call);
                    MessageMode mode = MessageMode.NORMAL;
                    RuntimeServiceHub hub = activityBridge.activity.settings;
                    // The key is looked up with a null first argument and NORMAL mode. An empty
                    // key skips the preferences and uses the default template directly.
                    String key = AppSupport.activityCqKey(null, mode);
                    String message;
                    if (key.isEmpty()) {
                        message = RuntimeServiceHub.normalizeUpper("CQ {CALL} {GRID}");
                    } else {
                        // A stored template is used when present. Otherwise getString falls back
                        // to the same "CQ {CALL} {GRID}" default, so both paths normalize one
                        // template.
                        message = RuntimeServiceHub.normalizeUpper(
                                ((SharedPreferences) hub.target).getString(key, "CQ {CALL} {GRID}"));
                    }
                    activityBridge.setCqMessage(message);
                }
                return;
            }
            case 1: {
                ActivationController activationController = (ActivationController) this.target;
                ActionConsumer next = (ActionConsumer) this.base;
                SettingsResult result2 = (SettingsResult) obj;
                // The controller is marked inactive before forwarding, so the next consumer
                // already sees it cleared.
                activationController.active = false;
                // The && short-circuits, so the value is cast to Boolean only for an ok result. A
                // failed result forwards false, and so does an ok result holding FALSE.
                next.accept(
                        (result2.isOk() && ((Boolean) result2.value).booleanValue()));
                return;
            }
            case 2: {
                AppSupport support = (AppSupport) this.target;
                ResultHandler consumer = (ResultHandler) this.base;
                Outcome captured = (Outcome) obj;
                MainActivityBridge bridge = (MainActivityBridge) support.primary;
                // Nothing runs here. The outcome and handler are wrapped in a kind 3 DispatchTask
                // and posted to the radio side.
                bridge.postRadio(new DispatchTask(3, consumer, captured));
                return;
            }
            case 3: {
                AppLogger panel = (AppLogger) this.target;
                Uri uri = (Uri) this.base;
                ReadinessReport preview = (ReadinessReport) obj;

                String displayName = uri.getLastPathSegment();
                // A null or blank last path segment falls back to a fixed label, so the dialog
                // always has a first line.
                if (displayName == null || displayName.trim().isEmpty()) {
                    displayName = "Selected ADIF file";
                }

                Context dialogContext = (Activity) panel.context;
                LinearLayout layout = new LinearLayout(dialogContext);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Gives 16 dp of horizontal padding and 8 dp top and bottom, converted through the
                // panel.
                int padding = panel.dp(16);
                layout.setPadding(padding, panel.dp(8), padding, panel.dp(8));
                layout.addView(panel.textView(displayName));

                int recordCount = preview.sentCount;
                List validationIssues = preview.readyItems;
                List readyRecords = preview.errors;
                int readyCount = readyRecords.size();
                int fileDuplicates = preview.receivedCount;
                int loggedDuplicates = preview.slotCount;
                int rejectedCount = preview.retryCount;
                // The Duplicates total sums both counts. With 3 in the file and 2 already logged,
                // it shows "Duplicates: 5 (3 in file, 2 already logged)".
                layout.addView(panel.textView("Records: " + recordCount + "\nReady to add: " + readyCount
                        + "\nDuplicates: " + (fileDuplicates + loggedDuplicates)
                        + " (" + fileDuplicates + " in file, " + loggedDuplicates + " already logged)\nRejected: "
                        + rejectedCount + "\n\nNothing is written until you confirm Import."));
                if (!readyRecords.isEmpty()) {
                    TextView heading = panel.textView(dialogContext.getString(R.string.adif_qsos_to_add));
                    heading.setTextSize(17.0F);
                    heading.setPadding(0, panel.dp(12), 0, panel.dp(4));
                    layout.addView(heading);
                    // Lists at most eight entries. With 12 entries, 8 lines are added and the
                    // plural string below receives 4.
                    int min = Math.min(8, readyRecords.size());
                    for (int i = 0; i < min; i++) {
                        QsoRecord2 record = (QsoRecord2) readyRecords.get(i);
                        String line;
                        // A null entry still adds an empty line, so the number of lines stays at
                        // min.
                        if (record == null) {
                            line = "";
                        } else {
                            long time = record.startMillis;
                            // Each line joins a bullet, the date, the time with a Z suffix, then
                            // the call, mode, frequency in MHz and band, separated by middle dots.
                            line = "\u2022 " + DateUtils.format(DateUtils.dateFormatter, time) + " "
                                    + DateUtils.format(DateUtils.colonTimeFormatter, time) + "Z \u00b7 " + record.call
                                    + " \u00b7 " + record.mode() + " \u00b7 " + record.frequencyMhz()
                                    + " MHz \u00b7 " + record.band();
                        }
                        layout.addView(panel.textView(line));
                    }
                    if (readyRecords.size() > min) {
                        int remaining = readyRecords.size() - min;
                        Resources resources = dialogContext.getResources();
                        layout.addView(panel.textView(resources.getQuantityString(R.plurals.adif_more_records,
                                remaining, new Object[] {remaining})));
                    }
                }
                if (!validationIssues.isEmpty()) {
                    TextView heading = panel.textView(dialogContext.getString(R.string.adif_validation_issues));
                    heading.setTextSize(17.0F);
                    heading.setPadding(0, panel.dp(12), 0, panel.dp(4));
                    layout.addView(heading);
                    // Issues are also capped at eight lines. The "more" count below comes from
                    // rejectedCount rather than from the list size, so 10 rejected with 8 shown
                    // reports 2 more.
                    int min = Math.min(8, validationIssues.size());
                    for (int i = 0; i < min; i++) {
                        ValidationMessage issue = (ValidationMessage) validationIssues.get(i);
                        layout.addView(panel.textView(dialogContext.getString(R.string.adif_validation_issue,
                                new Object[] {"Record " + issue.lineNumber + ": " + issue.message})));
                    }
                    if (rejectedCount > min) {
                        int remaining = rejectedCount - min;
                        Resources resources = dialogContext.getResources();
                        layout.addView(panel.textView(resources.getQuantityString(
                                R.plurals.adif_more_rejected_records, remaining, new Object[] {remaining})));
                    }
                }
                // The layout is wrapped in a ScrollView so long previews scroll inside the dialog.
                ScrollView scrollView = new ScrollView(dialogContext);
                scrollView.addView(layout);
                // The positive label carries the count of the listed records. Both buttons get
                // null listeners here; DialogShowListener6, set before show, receives the dialog
                // and the preview.
                AlertDialog dialog = new AlertDialog.Builder(dialogContext).setTitle(R.string.adif_import_preview_title)
                        .setView(scrollView).setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(dialogContext.getString(R.string.adif_import_count,
                                Integer.valueOf(readyRecords.size())), null).create();
                dialog.setOnShowListener(new DialogShowListener6(panel, dialog, preview, 0));
                dialog.show();
                // The dialog is registered with the binding's owner only after it is shown.
                panel.binding.owner.trackDialog(dialog);
                return;
            }
            case 4: {
                RuntimeHost host = (RuntimeHost) this.target;
                RuntimeTask task = (RuntimeTask) this.base;
                Throwable error = (Throwable) obj;
                String message = "Runtime shutdown could not be scheduled for " + task.name + ": " + error;
                // If writing to the host log throws a RuntimeException or LinkageError, the
                // message goes to standard error instead.
                try {
                    host.log.write(message);
                } catch (RuntimeException | LinkageError e) {
                    System.err.println(message);
                }
                // Runs on both paths, so the host is marked not running even when logging fails.
                host.setRunning(false);
                return;
            }
            case 5:
                ((RecordHandler) this.target).handle(this.base, (RecordEvent) obj);
                return;
            case 6: {
                TextView view = (TextView) this.target;
                UiTask task = (UiTask) this.base;
                // The text is set before the task runs, so the task sees the new text.
                view.setText((String) obj);
                task.run();
                return;
            }
            case 7: {
                LogStore store = (LogStore) this.target;
                RefreshRequest request = (RefreshRequest) this.base;
                Throwable error = (Throwable) obj;
                // Both the readiness token and the status report go through the store's readiness
                // LogStore.
                LogStore readiness = store.readiness;
                // A new token with an incremented generation and false is installed before the
                // failure is reported and refresh runs without data.
                readiness.state.updateAndGet(previous -> new ReadyState(previous.generation + 1L, false));
                store.reportStatus("Log storage readiness refresh unavailable: " + LogStore.describe(error));
                // The refresh still runs after the failure is reported, with null in place of
                // readiness data.
                store.refresh(request, null);
                return;
            }
            case 8: {
                LogStore store = (LogStore) this.target;
                PreviewCallback callback = (PreviewCallback) this.base;
                Throwable error = (Throwable) obj;
                ((MainActivityBridge) store.bridge).postUi(new CallbackFailureTask(callback, error, 0));
                return;
            }
            case 9: {
                LogStore store = (LogStore) this.target;
                LoadRequest request = (LoadRequest) this.base;
                Throwable error = (Throwable) obj;
                MainActivityBridge bridge = (MainActivityBridge) store.bridge;
                // The inner catch stops a failing warning write from skipping showError. The
                // finally releases the request even if showError throws.
                try {
                    try {
                        bridge.logWarning("Operator log load queue failed: " + LogStore.describe(error));
                    } catch (RuntimeException | LinkageError ignored) {
                        // a failing log write does not stop the error report below
                    }
                    bridge.showError("Operator log/state recovery could not be queued: " + LogStore.describe(error));
                } finally {
                    store.release(request);
                }
                return;
            }
            case 10: {
                LogStore store = (LogStore) this.target;
                ReconcileRequest request = (ReconcileRequest) this.base;
                Throwable error = (Throwable) obj;
                MainActivityBridge bridge = (MainActivityBridge) store.bridge;
                // The warning is logged on the calling thread, and the failure is then handed to
                // the request on the UI thread.
                bridge.logWarning("Historical QSO reconciliation queue failed: " + LogStore.describe(error));
                bridge.postUi(new ReconcileFailureTask(request, error, 0));
                return;
            }
            case 11: {
                LogStore store = (LogStore) this.target;
                PreviewCallback callback = (PreviewCallback) this.base;
                Throwable error = (Throwable) obj;
                MainActivityBridge bridge = (MainActivityBridge) store.bridge;
                // Same pattern as kind 10, for the preview callback.
                bridge.logWarning("ADIF preview queue failed: " + LogStore.describe(error));
                bridge.postUi(new PreviewFailureTask(callback, error, 0));
                return;
            }
            case 12: {
                LogStore store = (LogStore) this.target;
                ResultHandler handler = (ResultHandler) this.base;
                Throwable error = (Throwable) obj;
                ((MainActivityBridge) store.bridge).postUi(new MergeFailureTask(handler, error, 0));
                return;
            }
            case 13: {
                LogStore store = (LogStore) this.target;
                ImportRequest request = (ImportRequest) this.base;
                Throwable error = (Throwable) obj;
                MainActivityBridge bridge = (MainActivityBridge) store.bridge;
                bridge.logWarning("ADIF import queue failed: " + LogStore.describe(error));
                // The failure task is built with kind 1 for the import request.
                bridge.postUi(new ImportFailureTask(request, error, 1));
                return;
            }
            case 14: {
                LogStore store = (LogStore) this.target;
                Consumer consumer = (Consumer) this.base;
                Throwable error = (Throwable) obj;
                MainActivityBridge bridge = (MainActivityBridge) store.bridge;
                bridge.logWarning("Remote history merge queue failed: " + LogStore.describe(error));
                bridge.postUi(new MergeFailureTask(consumer, error, 1));
                return;
            }
            case 15: {
                RestorePrompt prompt = (RestorePrompt) this.target;
                ConfigSnapshot result = (ConfigSnapshot) this.base;
                Boolean restored = (Boolean) obj;
                RestoreHooks hooks = prompt.hooks;
                String notice;
                // On success the notice is the restore sentence, plus the resume hint when the
                // snapshot's session is non-null. A false result gives the retained-activity
                // notice.
                if (restored) {
                    // The snapshot keeps the QSO in progress when the state was saved, if any.
                    notice = "Restored recent operating session backup."
                            .concat(result.session != null
                                    ? " In-flight QSO state is ready to resume." : "");
                } else {
                    notice = "Activation restore could not be saved; the existing activity was retained.";
                }
                // The notice is shown through the settings applier's bridge held by the prompt's
                // hooks.
                hooks.applier.bridge.showNotice(notice);
                return;
            }
            case 16: {
                ActionConsumer next = (ActionConsumer) this.base;
                Boolean restored = (Boolean) obj;
                // The next consumer is the prompt's (kind 15), which holds the restore hooks.
                RestoreHooks hooks = ((RestorePrompt) next.target).hooks;
                // The station and mode are reapplied only after a successful restore. Either way
                // the flag is still forwarded below.
                if (restored) {
                    SettingsApplier applier = hooks.applier;
                    MainActivityBridge bridge = applier.bridge;
                    MainActivity activity = bridge.activity;
                    // Callsign and grid fields are refilled from the restored station profile
                    // before the station refresh.
                    activity.views.callsignText.setText(activity.stationProfile.callsign());
                    activity.views.gridText.setText(activity.stationProfile.grid());
                    ((ActivityBinding) activity.controllers.uiBinding).refreshStation();
                    MainActivityBridge radioBridge =
                            (MainActivityBridge) ((RuntimeServiceHub) activity.controllers.radioHub).target;
                    RuntimeServiceHub modePrefs =
                            ((ActivityBinding) radioBridge.activity.controllers.uiBinding).owner.settings;
                    // FT8 is also kept when the hub holding the mode preferences is null, so
                    // applyMode always gets a mode.
                    FtMode mode = FtMode.FT8;
                    if (modePrefs != null) {
                        try {
                            mode = FtMode.valueOf(((SharedPreferences) modePrefs.target).getString("mode", "FT8"));
                        } catch (IllegalArgumentException e) {
                            // unknown stored mode: stay on FT8
                        }
                    }
                    radioBridge.applyMode(mode, false);
                    applier.apply();
                    ((ActivityBinding) activity.controllers.uiBinding).refreshControls();
                    // The TX offset is read from "tx_offset_hz", falling back to the applier's
                    // default when that key is absent.
                    int offset = activity.preferences.getInt("tx_offset_hz", applier.defaultTxOffset());
                    ((MainPanelController) bridge.activity.controllers.panel).setTxOffset(offset);
                    SpectrumView spectrum = activity.views.spectrum;
                    if (spectrum != null) {
                        boolean markers = applier.markersEnabled();
                        // The spectrum is redrawn only when the marker setting actually changes.
                        if (spectrum.showMarkers != markers) {
                            spectrum.showMarkers = markers;
                            spectrum.invalidate();
                        }
                    }
                    // The cycle clock is restarted before the current state is re-applied and the
                    // panels, status and display are refreshed.
                    applier.bridge.activity.cycleClock.restart();
                    MainActivityBridge stateBridge = applier.bridge;
                    stateBridge.applyState(stateBridge.currentState());
                    MainActivityBridge panelBridge = applier.bridge;
                    ((ActivityBinding) panelBridge.activity.controllers.mainBinding).refreshPanels();
                    panelBridge.refreshStatus();
                    panelBridge.refreshDisplay();
                }
                // Forwarded whatever the outcome, so the prompt's notice shows for both success
                // and failure.
                next.accept(restored);
                return;
            }
            case 17: {
                DatabaseTransfer exporter = (DatabaseTransfer) this.target;
                Uri uri = (Uri) this.base;
                File file = (File) obj;
                ActivityBinding binding = (ActivityBinding) exporter.transferDeps;
                OperatorTaskRunnable task = new OperatorTaskRunnable(exporter, file, uri, 6);
                // The export runs as a kind 6 OperatorTaskRunnable named "database-export". If
                // submit returns false, nothing retries; the export-failed message with the
                // background-unavailable reason is shown instead.
                if (!binding.owner.scopedTasks.submit(task, "database-export")) {
                    Context context = exporter.activity;
                    String reason = context.getString(R.string.operator_database_background_unavailable);
                    binding.showMessage(context.getString(R.string.operator_database_export_failed,
                            new Object[] {reason}));
                }
                return;
            }
            case 18: {
                // The failed lookup's record, as TaskRunnable's QRZ result hands it over.
                QrzRecord request = (QrzRecord) this.target;
                // In this kind, base holds the error and the accepted object is the listener.
                Throwable error = (Throwable) this.base;
                LookupListener listener = (LookupListener) obj;
                String message = "";
                if (error != null) {
                    message = error.getMessage();
                }
                listener.onFailed(request,
                        message != null && !message.trim().isEmpty() ? message.trim() : "QRZ lookup failed.");
                return;
            }
            case 19: {
                SettingsSync sync = (SettingsSync) this.target;
                SettingKey key = (SettingKey) this.base;
                Boolean enabled = (Boolean) obj;
                ToggleState state = (ToggleState) sync.state;
                // The shared toggle state is updated first, and then the flag is applied for the
                // key.
                state.enabled = enabled;
                sync.apply(key, enabled);
                return;
            }
            case 20: {
                StatusSink sink = (StatusSink) this.target;
                Consumer consumer = (Consumer) this.base;
                Outcome outcome = (Outcome) obj;
                // Only a failure is reported, with its message appended; "disk full" becomes
                // "Station settings were not saved: disk full".
                if (!outcome.success) {
                    sink.accept("Station settings were not saved: ".concat(outcome.message));
                }
                // The outcome reaches the consumer whether or not it succeeded.
                consumer.accept(outcome);
                return;
            }
            case 21: {
                // The logbook editor's save result, handed back to the dialog on the UI thread
                // under the token that claimed the save slot.
                InputLocker editor = (InputLocker) this.target;
                // Passes base through as the token, together with the edit acknowledgement.
                editor.postOnUiThread(this.base, (EditAck) obj);
                return;
            }
            default: {
                SettingsSaver saver = (SettingsSaver) this.target;
                Consumer consumer = (Consumer) this.base;
                Outcome outcome = (Outcome) obj;
                // A failure message goes to the error sink. If that sink throws a RuntimeException
                // or LinkageError, it goes to standard error instead.
                if (!outcome.success) {
                    String message = "Station settings save failed: ".concat(outcome.message);
                    try {
                        ((ErrorSink) saver.errorSink).accept(message);
                    } catch (RuntimeException | LinkageError e) {
                        System.err.println(message);
                    }
                }
                ((TaskSink) saver.executor).accept(new CallbackTask(5, consumer, outcome));
                return;
            }
        }
    }
}
