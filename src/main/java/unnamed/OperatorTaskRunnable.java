/*
 * Runs one job chosen by taskId. Each job reads its inputs from the three untyped fields target,
 * argument and extra, so whoever builds the object must fill them with the exact types that branch
 * casts them to. Cases 0 to 6 work inline: loading the operator log and pending-contact state,
 * reconciling history, removing or writing a pending contact, saving settings to
 * SharedPreferences, and copying a database snapshot to a Uri with a SHA-256 check. Cases 7 to 28
 * call private helpers, and any other id tears down the spots panel. Several jobs end by posting a
 * follow-up runnable to the UI thread rather than touching views directly.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase_Impl;
import app.belleto.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * One Runnable class serves many jobs. The constructor stores the payload objects unchanged and
 * run() casts them per branch, so a taskId paired with the wrong payload fails with
 * ClassCastException only when the job runs.
 */
public final class OperatorTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Any value outside 0 to 28, negative ones included, reaches the
     * default spots-panel teardown.
     */
    public final int taskId;
    public final Object target;
    public final Object argument;
    public final Object extra;

    /**
     * taskId comes last here, although it is the first field.
     */
    public OperatorTaskRunnable(Object target, Object argument, Object extra, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (taskId) {
            // Start-up load. It migrates legacy artifacts, loads the session indexes, the QSO
            // range and the events, and recovers pending contacts. All of it then goes to the UI
            // in one CheckTask. The outer finally posts the backup step on success, on failure and
            // on the early return alike.
            case 0: {
                RadioOperatingController oc0 = (RadioOperatingController) this.target;
                StateExporter snapshotSource = (StateExporter) this.argument;
                TaskRunnable2 callbackDispatcher = (TaskRunnable2) this.extra;
                // The persistence lifecycle over the log store: the log is the activity's logbook
                // and the screen's bridge is reached through its SessionHost (third).
                MainActivity activity0 = ((SessionHost) oc0.third).activity;
                MainActivityBridge coordinator0 = ((SessionHost) oc0.third).binding.bridge;
                try {
                    try {
                        // Migration runs before any load. If it throws, every load below is
                        // skipped and control goes straight to the outer catch.
                        activity0.logbookManager.migrateLegacyArtifacts();
                        // first and second are reported below as duplicateLines and malformedLines
                        // respectively.
                        IndexPair indexes = activity0.logbookManager.loadSessionSnapshot();
                        // Each of these calls reads Clock.source afresh, so the range, event and
                        // pending-refresh times can differ slightly.
                        AppLogger snapshot = activity0.logbookManager.loadQsoRange(Clock.source.getAsLong());
                        EventList eventSnapshot = activity0.logbookManager.loadEvents(Clock.source.getAsLong());
                        coordinator0.refreshPendingQsos(Clock.source.getAsLong());
                        // Stays null when the pending snapshot fails, and CheckTask then receives
                        // null entries together with the explanatory message.
                        JSONArray pendingEntries = null;
                        String pendingMessage;
                        // Pending-contact recovery is isolated: a failure here is logged and
                        // turned into a message instead of aborting the whole load.
                        try {
                            Snapshot pendingSnapshot = snapshotSource.snapshot();
                            pendingEntries = pendingSnapshot.entries;
                            pendingMessage = pendingSnapshot.message;
                            // An empty message means there is nothing to report, so nothing is
                            // logged.
                            if (!pendingMessage.isEmpty()) {
                                oc0.log(pendingMessage);
                            }
                        } catch (final Exception | LinkageError problem) {
                            pendingMessage = "Pending-contact recovery is unavailable: " + RadioOperatingController.failureMessage(problem);
                            oc0.log(pendingMessage);
                        }
                        try {
                            MainActivityBridge coordinator = coordinator0;
                            ReceiveWindowHistory operations = activity0.receiveHistory;
                            int entryCount;
                            // The size is read under the history object's monitor, so writers that
                            // lock the same object cannot change the list mid-read.
                            synchronized (operations) {
                                entryCount = ((ArrayList) operations.store).size();
                            }
                            coordinator.logByKind(
                                    "Loaded persistent QSO log: " + entryCount + " entries");
                        } catch (final RuntimeException | LinkageError ignored) {
                            // Best-effort logging.
                        }
                        // Only reported when recovery skipped lines. For example, first=2 and
                        // second=0 logs duplicateLines=2 malformedLines=0.
                        if (indexes.first > 0 || indexes.second > 0) {
                            try {
                                coordinator0.logByKind("QSO log recovery: duplicateLines=" + indexes.first
                                        + " malformedLines=" + indexes.second
                                        + " action=ignored-with-valid-records-retained");
                            } catch (final RuntimeException | LinkageError ignored) {
                                // Best-effort logging.
                            }
                        }
                        // Runs after every load has succeeded and before the UI hand-off. A throw
                        // here also lands in the catch, and no CheckTask is posted.
                        oc0.repairActivityLog();
                        coordinator0.postToUi(
                                new CheckTask(oc0, snapshot, eventSnapshot, pendingEntries, pendingMessage, 8));
                        // Returning from inside the try still runs the finally, so postBackup
                        // happens on this success path too.
                        return;
                    } catch (final Exception | LinkageError problem) {
                        try {
                            coordinator0.logByKind("Failed to load QSO log: " + problem.getMessage());
                        } catch (final RuntimeException | LinkageError ignored) {
                            // Best-effort logging.
                        }
                        coordinator0.logWarning(
                                "Operator log/state recovery is unavailable: " + problem.getMessage());
                    }
                } finally {
                    oc0.postBackup(callbackDispatcher);
                }
                return;
            }
            // Reconciles history, stamping it with the formatted current time. Exactly one
            // consumer is notified: consumer1 through a DeferredAction carrying the corrected
            // count on success, or consumer2 through a ThrowableErrorDispatcher carrying the
            // failure.
            case 1: {
                RadioOperatingController oc1 = (RadioOperatingController) this.target;
                HistoryImportConsumer consumer1 = (HistoryImportConsumer) this.argument;
                HistoryImportConsumer consumer2 = (HistoryImportConsumer) this.extra;
                // Throws NullPointerException here if target is null, before any work starts.
                oc1.getClass();
                try {
                    final int corrected = ((LogbookManager) oc1.first).reconcileHistory(
                            ((MainActivityBridge) oc1.third).formatTimestamp(Clock.source.getAsLong()));
                    ((MainActivityBridge) oc1.third).postToUi(new DeferredAction(oc1, corrected, consumer1, 7));
                } catch (final Exception | LinkageError problem) {
                    ((MainActivityBridge) oc1.third).logByKind(
                            "Historical QSO reconciliation failed: " + RadioOperatingController.failureMessage(problem));
                    ((MainActivityBridge) oc1.third).postToUi(new ThrowableErrorDispatcher(consumer2, problem, 1));
                }
                return;
            }
            case 2: {
                RadioOperatingController oc2 = (RadioOperatingController) this.target;
                Descriptor pendingQso = (Descriptor) this.argument;
                Consumer<RetentionResult> consumer = (Consumer<RetentionResult>) this.extra;
                // Starts as RETAINED and becomes REMOVED only once deleteQso returns normally. The
                // finally hands the consumer exactly one result, even when the delete throws.
                RetentionResult result = RetentionResult.RETAINED;
                try {
                    ((LogbookManager) oc2.first).deleteQso(pendingQso);
                    result = RetentionResult.REMOVED;
                } catch (final Exception | LinkageError problem) {
                    ((MainActivityBridge) oc2.third).logByKind(
                            "Pending QSO recovery cleanup failed: " + problem.getMessage());
                } finally {
                    consumer.accept(result);
                }
                return;
            }
            case 3: {
                RadioOperatingController oc3 = (RadioOperatingController) this.target;
                Descriptor qso1 = (Descriptor) this.argument;
                ReplyHandler callback = (ReplyHandler) this.extra;
                // Defaults to unconfirmed, so if a Throwable outside the caught types escapes, the
                // finally still reports an unconfirmed write.
                ConfirmationTag saveResult = ConfirmationTag.unconfirmed("recovery write not confirmed");
                try {
                    ActivityLog snapshot = null;
                    final OperatingStatePersister tracker = (OperatingStatePersister) oc3.fourth;
                    // Without a persister in fourth, snapshot stays null and logQso receives null
                    // for the activity entries.
                    if (tracker != null) {
                        snapshot = tracker.radioPort.snapshotEntries(Clock.source.getAsLong());
                    }
                    final QsoLogRepository repository = ((LogbookManager) oc3.first).database;
                    final int writerResult;
                    if (repository != null) {
                        writerResult = repository.logQso(qso1, snapshot);
                    } else {
                        SpotClient.raiseStateMessage("Pending QSO store unavailable");
                        writerResult = 0;
                    }
                    // Marked SAVED as soon as logQso returns. A writerResult other than 1 still
                    // leaves it SAVED, but logs the journal state. For example, 2 logs
                    // "exceptional journal=RETAINED".
                    saveResult = new ConfirmationTag(SaveOutcome.SAVED, "");
                    if (writerResult != 1) {
                        final String journalState;
                        switch (writerResult) {
                            case 1: journalState = "CLEAN"; break;
                            case 2: journalState = "RETAINED"; break;
                            case 3: journalState = "UNAVAILABLE"; break;
                            // Any result outside 1 to 3 raises NullPointerException here. The
                            // catch below then turns the outcome into unconfirmed.
                            default: throw null;
                        }
                        oc3.log(
                                "Pending contact stored in Room; exceptional journal=" + journalState);
                    }
                } catch (final Exception | LinkageError problem) {
                    final String message = problem.getMessage();
                    // The label uses the failure message, or the exception's simple class name
                    // when the message is null.
                    saveResult = ConfirmationTag.unconfirmed(
                            message == null ? problem.getClass().getSimpleName() : message);
                    try {
                        ((MainActivityBridge) oc3.third).logByKind(
                                "Pending QSO recovery write failed: " + saveResult.label);
                    } catch (final RuntimeException | LinkageError ignored) {
                        // Best-effort logging.
                    }
                } finally {
                    // The callback always gets exactly one ConfirmationTag, whichever path was
                    // taken.
                    callback.accept(saveResult);
                }
                return;
            }
            // Copies a ServerConfig into SharedPreferences through one editor. Keys pair with
            // config fields as written here, for example apiKey under "callsign" and callsign
            // under "grid".
            case 4: {
                RuntimeServiceHub jc3 = (RuntimeServiceHub) this.target;
                ServerConfig qftClientConfig = (ServerConfig) this.argument;
                String deviceKey = (String) this.extra;
                String simpleTemplate = qftClientConfig.endpoint;
                PortSettings aprsConfig = qftClientConfig.priority;
                SharedPreferences.Editor editor = ((SharedPreferences) jc3.target)
                        .edit()
                        .putString("callsign", qftClientConfig.apiKey)
                        .putString("grid", qftClientConfig.callsign)
                        .putString("operating_jurisdiction", qftClientConfig.secret)
                        .putString("cq_message", simpleTemplate)
                        .putInt("cq_watchdog", qftClientConfig.maxConcurrent)
                        .putInt("message_retry", qftClientConfig.maxRetries)
                        .putInt("swr_protection_tenths", qftClientConfig.queueSize)
                        .putInt("dt_warning_millis", qftClientConfig.batchSize)
                        .putString("ap_decode_policy", qftClientConfig.logLevel.name())
                        .putString("decode_effort", aprsConfig.name())
                        .putString("qso_automation_level", qftClientConfig.scope.name())
                        .putBoolean("background_receive", qftClientConfig.secure);
                // The decoder search configuration is written only when the new effort differs
                // from what loadDecodeEffort() returns. Otherwise the stored configuration is left
                // untouched.
                if (aprsConfig != jc3.loadDecodeEffort()) {
                    editor.putString("decoder_search_configuration",
                            aprsConfig.decoderOptions().encode());
                }
                editor
                        .putBoolean("honor_fresh_inbound_r_report",
                                qftClientConfig.debug);
                // The device key is optional. When it is non-null and non-empty, the endpoint
                // template is also stored under that key.
                if (deviceKey != null && !deviceKey.isEmpty()) {
                    editor.putString(deviceKey, simpleTemplate);
                }
                // apply() writes all the puts above as one edit and does not block the caller.
                editor
                        .apply();
                return;
            }
            case 5: {
                RuntimeServiceHub jc5 = (RuntimeServiceHub) this.target;
                PortSettings decodeEffort = (PortSettings) this.argument;
                DecoderOptions decoderSearchConfiguration = (DecoderOptions) this.extra;
                ((SharedPreferences) jc5.target)
                        .edit()
                        .putString("decode_effort", decodeEffort.name())
                        .putString("decoder_search_configuration", decoderSearchConfiguration.encode())
                        .apply();
                return;
            }
            // Exports a snapshot file to a destination Uri. It hashes the source, copies it,
            // syncs, reads the destination back and hashes it again. Matching hashes post
            // TaskRunnable5 to the UI. Any IOException, RuntimeException or LinkageError posts
            // DatabaseErrorNotifier instead.
            case 6: {
                DatabaseTransfer exporter = (DatabaseTransfer) this.target;
                File snapshot = (File) this.argument;
                Uri output = (Uri) this.extra;
                final Activity activity = exporter.activity;
                try {
                    // The expected hash comes from a separate stream over the same file, opened
                    // before the copy starts.
                    final byte[] expectedHash = DatabaseTransfer.sha256(new FileInputStream(snapshot));
                    ParcelFileDescriptor descriptor =
                            activity.getContentResolver().openFileDescriptor(output, "w");
                    // A null descriptor is turned into an IOException, so it reaches the same
                    // error notifier as any other failure.
                    if (descriptor == null) {
                        throw new IOException("Destination is unavailable.");
                    }
                    // The output stream takes ownership of the descriptor and closes it
                    try (FileInputStream source = new FileInputStream(snapshot);
                         ParcelFileDescriptor.AutoCloseOutputStream target = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                        // Long.MAX_VALUE as the limit means the copy puts no practical size cap on
                        // the snapshot.
                        DatabaseTransfer.copyWithLimit(source, target, Long.MAX_VALUE);
                        // Syncs before the stream closes, so the bytes are flushed to storage
                        // before the read-back below.
                        target.getFD().sync();
                    }
                    byte[] actualBytes;
                    // The read-back goes through the content resolver, so the check covers what
                    // the destination actually holds, not the local file.
                    try (InputStream verify = activity.getContentResolver().openInputStream(output)) {
                        if (verify == null) {
                            throw new IOException("Could not read the saved backup.");
                        }
                        actualBytes = DatabaseTransfer.sha256(verify);
                    }
                    // A hash mismatch is treated like an I/O failure and reported through
                    // DatabaseErrorNotifier.
                    if (!Arrays.equals(expectedHash, actualBytes)) {
                        throw new IOException("The saved backup did not match the database snapshot.");
                    }
                    activity.runOnUiThread(new TaskRunnable5(13, exporter));
                } catch (final IOException | RuntimeException | LinkageError e) {
                    activity.runOnUiThread(
                            new DatabaseErrorNotifier(exporter, e, 1));
                }
                return;
            }
            // Each helper from here on recasts the same three fields to its own types.
            case 7:
                evaluateReceiveAudioClipping();
                return;
            case 8:
                notifyJobExecuted();
                return;
            case 9:
                lookupLogbookEntry();
                return;
            case 10:
                refreshQrzStatus();
                return;
            case 11:
                queueQrzUpload();
                return;
            case 12:
                reportCredentialRemovalFailure();
                return;
            case 13:
                resetFieldAndRun();
                return;
            case 14:
                sendWhenClaimed();
                return;
            case 15:
                logQsoCompletionClaim();
                return;
            case 16:
                logOutboundQsoRelease();
                return;
            case 17:
                logCqAutoStartCleared();
                return;
            case 18:
                logInboundCloseoutRetry();
                return;
            case 19:
                logCloseoutReady();
                return;
            case 20:
                runAndReleaseLock();
                return;
            case 21:
                runAndFinish();
                return;
            case 22:
                initTimestampOnce();
                return;
            case 23:
                saveAndNotify();
                return;
            case 24:
                countAcceptedRecords();
                return;
            case 25:
                updateQsoRecord();
                return;
            case 26:
                commitIfAllowed();
                return;
            case 27:
                finalizeIfReady();
                return;
            case 28:
                buildNwsStatus();
                return;
            // Tears down only when the panel still pending is the one captured in argument. A
            // stale task for a replaced panel does nothing.
            default: {
                SpotsController sc29 = (SpotsController) this.target;
                SpaceWeatherPanel spotsView = (SpaceWeatherPanel) this.argument;
                // The pending scheduled refresh, cancelled on the UI poster.
                Runnable spotsView2 = (Runnable) this.extra;
                if (sc29.pendingPanel == spotsView) {
                    sc29.pendingPanel = null;
                    // Cancels the scheduled refresh and drops its reference before both spot
                    // stores are cleared and the view is detached.
                    sc29.scheduler.cancelTask(spotsView2);
                    sc29.scheduledRefresh = null;
                    sc29.spotsStore.clear();
                    sc29.spotsStoreAlt.clear();
                    DisplayUtils.detach(spotsView);
                }
            }
        }
    }

    /**
     * Tracks receive-audio clipping with hysteresis, counting only FINAL slots. For example, while
     * not clipping, peaks of 0.99 and 0.99 give clipStreak 1 and then 2, which starts clipping.
     * While clipping, peaks of 0.5, 0.99, 0.5 and 0.5 give clearStreak 1, 0, 1 and 2, which clears
     * it. Status, notices and logs are updated after the lock is released.
     */
    private void evaluateReceiveAudioClipping() {
        RuntimeServiceHub hub = (RuntimeServiceHub) this.target;
        SlotKind slot = (SlotKind) this.argument;
        AudioSample levels = (AudioSample) this.extra;
        ClippingMonitor monitor = ((MainActivityBridge) hub.target).activity.clippingMonitor;
        ClippingDetector detector = monitor.detector;
        double peak = levels.peak;
        // 1 = unchanged, 2 = clipping started, 3 = clipping cleared
        int transition = 1;
        // The detector's monitor guards the streak counters and the clipping flag. All UI work
        // below runs outside it.
        synchronized (detector) {
            // Only final windows count; two consecutive ones switch the state
            if (slot == SlotKind.FINAL) {
                // A NaN or infinite peak counts as not clipped. Only peak >= 0.98 counts as
                // clipped.
                boolean clipped = Double.isFinite(peak) && peak >= 0.98;
                if (detector.clipping) {
                    if (clipped) {
                        detector.clearStreak = 0;
                    } else if (++detector.clearStreak >= 2) {
                        detector.clipStreak = 0;
                        detector.clearStreak = 0;
                        detector.clipping = false;
                        transition = 3;
                    }
                } else if (!clipped) {
                    detector.clipStreak = 0;
                } else if (++detector.clipStreak >= 2) {
                    detector.clipping = true;
                    transition = 2;
                }
            }
        }
        // Clipping has just started. The code sets the status, may flag calibration, shows a
        // notice, logs an event, refreshes the status and audio warning, and shows a long Toast.
        if (transition == 2) {
            double clippedPeak = levels.peak;
            // The radio session the receive-audio calibration runs against: its last session time
            // is the calibration's id, and CAT receive-audio adjustment (manual) makes it
            // re-calibratable, as the Re-calibrate button checks.
            RadioSession profile = monitor.host.activity.radioInitializer.runtime;
            long profileId = profile.getLastTime();
            // Whether re-calibration is offered decides every message variant below, and whether
            // calibration is flagged at all.
            boolean recalibrationSupported = profile.getCapabilities().manual;
            monitor.status = recalibrationSupported
                    ? "USB receive audio is clipping \u00b7 calibration recommended"
                    : "USB receive audio is clipping";
            if (recalibrationSupported) {
                CalibrationState calibration = monitor.calibration;
                String detail = String.format(Locale.US,
                        "Runtime clipping detected in consecutive receive windows (peak %.4f). Re-calibrate the radio.",
                        Double.valueOf(clippedPeak));
                synchronized (calibration) {
                    // Only mark the calibration of the radio profile that is still active
                    if (calibration.profileId == profileId) {
                        calibration.required = true;
                        calibration.state = 4;
                        calibration.message = detail.trim().isEmpty()
                                ? "USB receive audio clipping requires re-calibration"
                                : "USB receive audio calibration failed: " + detail.trim();
                        // Incremented once for each time the calibration is flagged here.
                        calibration.revision += 1L;
                    }
                }
            }
            MainActivityBridge host = monitor.host;
            String notice = monitor.status.concat(recalibrationSupported
                    ? ". Open Radio Setup to re-calibrate when practical."
                    : ". Consider reducing the radio's USB audio output level.");
            ((StatusPresenter) host.activity.panels.presenter).showNotice(notice);
            MainActivityBridge logHost = monitor.host;
            String event = String.format(Locale.US,
                    "RX_AUDIO_CLIPPING|model=%s|peak=%.4f|recalibrationSupported=%s",
                    profile.currentStatus().name(), clippedPeak, recalibrationSupported);
            ((StatusPresenter) logHost.activity.panels.presenter).logEvent(event);
            ((ClockHost) monitor.host.activity.panels.statusHost).refreshStatus();
            ((RuntimeServiceHub) monitor.host.activity.panels.hub).invalidateAudioStatus();
            Toast.makeText(monitor.context,
                    recalibrationSupported
                            ? "Receive audio is clipping \u00b7 calibration recommended"
                            : "Receive audio is clipping \u00b7 reduce USB audio level",
                    Toast.LENGTH_LONG).show();
            ((RuntimeServiceHub) monitor.host.activity.panels.hub).refreshAudioWarning();
            return;
        }
        // Clipping has just cleared. The status falls back to the low-level warning when rms is
        // below 0.002, and to empty otherwise.
        if (transition == 3) {
            monitor.status = levels.rms < 0.002 ? "RX audio level is low" : "";
            ((StatusPresenter) monitor.host.activity.panels.presenter).logEvent("RX_AUDIO_CLIPPING|state=cleared");
            ((ClockHost) monitor.host.activity.panels.statusHost).refreshStatus();
            return;
        }
        // No transition. The flag is re-read under the lock; while clipping, the clipping status
        // is left in place.
        ClippingDetector currentDetector = monitor.detector;
        boolean clipping;
        synchronized (currentDetector) {
            clipping = currentDetector.clipping;
        }
        if (!clipping) {
            // For example, rms 0.001 gives "RX audio level is low". The status is refreshed only
            // when this text differs from the current one, which avoids redundant refreshes.
            String levelStatus = levels.rms < 0.002 ? "RX audio level is low" : "";
            if (!levelStatus.equals(monitor.status)) {
                monitor.status = levelStatus;
                ((ClockHost) monitor.host.activity.panels.statusHost).refreshStatus();
            }
        }
    }

    /**
     * Waits for a job's future, then reports to every listener whether the job needs rescheduling.
     * An interruption or execution failure counts as needing a reschedule.
     */
    private void notifyJobExecuted() {
        TaskExecutor taskExecutor0 = (TaskExecutor) this.target;
        WeakCancelableFuture future0 = (WeakCancelableFuture) this.argument;
        ContinuationInvoker executionStarter0 = (ContinuationInvoker) this.extra;
        taskExecutor0.getClass();
        boolean needsReschedule;
        try {
            // Blocks until the work is finished or cancelled. Read as a Future, whose get()
            // declares the interruption and failure this handles.
            needsReschedule = (Boolean) ((Future) future0).get();
        } catch (InterruptedException | ExecutionException e) {
            needsReschedule = true;
        }
        WorkGenerationalId jobId;
        List<Callback> listenersCopy;
        // The lock covers the running-execution lookup and the snapshot of the listener list.
        synchronized (taskExecutor0.lock) {
            jobId = UsbAudioUtils.toDescriptor(executionStarter0.workSpec);
            String workSpecId = jobId.workSpecId;

            // Forget the execution if it is still the current one for this id
            ContinuationInvoker currentExecutionInfo = taskExecutor0.findRunning(workSpecId);
            // Clears the entry only if it still refers to this execution, so a newer execution
            // registered under the same id is kept.
            if (currentExecutionInfo == executionStarter0) {
                taskExecutor0.clearRunning(workSpecId);
            }
            TaggedLogger.get().debug(
                    TaskExecutor.TAG,
                    TaskExecutor.class.getSimpleName()
                            + " " + workSpecId
                            + " executed; reschedule = " + needsReschedule);

            // Prepare the listener list for callbacks (to be invoked outside the lock)
            listenersCopy = new ArrayList<>(taskExecutor0.listeners);
        }

        // Notify the registered callbacks whether the job needs to be rescheduled
        int size = listenersCopy.size();
        for (int i = 0; i < size; i++) {
            listenersCopy.get(i).onResult(jobId, needsReschedule);
        }
    }

    /**
     * Fetches the authoritative station record, keeping any failure instead of throwing. The
     * pending lookups for this identifier are removed either way, then everything is posted to the
     * main thread in one TaskRunnable.
     */
    private void lookupLogbookEntry() {
        QrzLogbookPanel logViewer = (QrzLogbookPanel) this.target;
        String identifier = (String) this.argument;
        QrzRecord localRecord = (QrzRecord) this.extra;
        final RuntimeServiceHub context = (RuntimeServiceHub) logViewer.deps;
        QrzRecord authoritative;
        Throwable lookupFailure;
        try {
            authoritative = ((LogbookRepository) logViewer.qrzService).fetchQrzStation(
                    context.currentTimeMillis(), identifier);
            lookupFailure = null;
        } catch (final Exception | LinkageError resourceFailure) {
            lookupFailure = resourceFailure;
            authoritative = null;
        }
        // Drained whether or not the fetch succeeded, so queued requests are always answered by
        // the posted task.
        final List pendingRecords =
                ((PendingLookupIndex) logViewer.pendingLookups).removeEntries(identifier);
        context.postToMainThread(new TaskRunnable(logViewer, authoritative, identifier, pendingRecords, localRecord, lookupFailure, 5));
    }

    /**
     * Refreshes the sync state. A failure is logged by its exception class name only. The status
     * text for the selected record is still computed from whatever state is held and posted to the
     * callback.
     */
    private void refreshQrzStatus() {
        QrzLogbookPanel logViewer = (QrzLogbookPanel) this.target;
        String selectedRecordId = (String) this.argument;
        GuardedConsumer callback = (GuardedConsumer) this.extra;
        final RuntimeServiceHub context = (RuntimeServiceHub) logViewer.deps;
        final QsoSyncManager sync = (QsoSyncManager) logViewer.model;
        try { sync.refreshQrzState(); } catch (final RuntimeException | LinkageError failure) {
            context.logMessage("QRZ_LOGBOOK|event=STATUS_REFRESH_FAILED|error=" + failure.getClass().getSimpleName());
        }
        String refreshed = sync.qrzStatusText(selectedRecordId);
        context.postToMainThread(new RadioTask(7, callback, refreshed));
    }

    /**
     * Queues a manual upload of one record. On failure it logs the record id and error class, and
     * the user instead gets a fixed message saying the local record is unchanged.
     */
    private void queueQrzUpload() {
        QrzLogbookPanel logViewer = (QrzLogbookPanel) this.target;
        String qsoId = ((QsoRecord2) this.argument).recordId;
        Consumer<String> userFeedback = (Consumer<String>) this.extra;
        final RuntimeServiceHub context = (RuntimeServiceHub) logViewer.deps;
        String resultMessage;
        try {
            resultMessage = ((QsoSyncManager) logViewer.model).queueQrzUpload(context.currentTimeMillis(), qsoId);
        } catch (final RuntimeException | LinkageError failure) {
            context.logMessage("QRZ_LOGBOOK|event=MANUAL_QUEUE_FAILED|record=" + qsoId + "|error=" + failure.getClass().getSimpleName());
            resultMessage = "QRZ could not queue this QSO; its local record is unchanged.";
        }
        context.postToMainThread(new ConsumerTask(userFeedback, resultMessage, 2));
    }

    /**
     * Applies the error status only when the view's summary is still the non-null object this task
     * captured, so a late result for a replaced summary is dropped.
     */
    private void reportCredentialRemovalFailure() {
        LogbookView viewModel = (LogbookView) this.target;
        Throwable error = (Throwable) this.extra;
        if (viewModel.summary != this.argument || this.argument == null) return;
        String message = error.getMessage();
        // A null or blank message falls back to a fixed text. Others are trimmed, so "  timeout "
        // shows as "Credentials could not be removed: timeout".
        viewModel.setStatus(viewModel.theme.errorColor, "Credentials could not be removed: "
                + (message == null || message.trim().isEmpty() ? "QRZ did not accept the credentials." : message.trim()));
    }

    /**
     * Acts only if the panel's hintField is still the captured field. Controls are disabled before
     * the continuation runs.
     */
    private void resetFieldAndRun() {
        QrzPanel settingsPanel = (QrzPanel) this.target;
        EditText addressField = (EditText) this.argument;
        Runnable continuation = (Runnable) this.extra;
        if (settingsPanel.hintField != addressField) return;
        settingsPanel.setControlsEnabled(false);
        continuation.run();
    }

    /**
     * Logs the message only if this session wins the claim. release is called in finally whether
     * or not the claim succeeded or logging threw.
     */
    private void sendWhenClaimed() {
        QsoCompletionController qsoCompletionController5 = (QsoCompletionController) this.target;
        SessionAdapter owningSession5 = (SessionAdapter) this.argument;
        String logMessage5 = (String) this.extra;
        final DecodeQueue coordinator = (DecodeQueue) qsoCompletionController5.logStore;
        try {
            if (coordinator.tryClaim(owningSession5)) ((MainActivityBridge) qsoCompletionController5.ctx).logMessage(logMessage5);
        } finally {
            coordinator.release(owningSession5);
        }
    }

    /**
     * Logs a completion claim with call, origin, phase and both reports. Each report is read under
     * its own session's monitor, and the phase is read without a lock.
     */
    private void logQsoCompletionClaim() {
        QsoCompletionController qsoCompletionController1 = (QsoCompletionController) this.target;
        String completedCall1 = (String) this.argument;
        QsoEntry qsoEntry1 = (QsoEntry) this.extra;
        final MainActivityBridge context = (MainActivityBridge) qsoCompletionController1.ctx;
        final QsoSession session = qsoCompletionController1.qso;
        final String phase = session.getState().name();
        final String remoteReport, sentReport;
        synchronized (session) { remoteReport = session.qsoState.theirReport; }
        final QsoSession settings = (QsoSession) qsoCompletionController1.settings.session;
        synchronized (settings) { sentReport = settings.qsoState.sentReport; }
        // A null sentReport prints as empty and others are trimmed. remoteReport is printed as is,
        // so a null prints "null".
        context.logByKind("QSO completion claimed: call=" + completedCall1
                + " origin=" + qsoEntry1.origin.label
                + " phase=" + phase
                + " remoteReport=" + remoteReport
                + " sentReport=" + (sentReport == null ? "" : sentReport.trim()));
    }

    private void logOutboundQsoRelease() {
        QsoCompletionController qsoCompletionController2 = (QsoCompletionController) this.target;
        String completedCall2 = (String) this.argument;
        String identifier = (String) this.extra;
        ((MainActivityBridge) qsoCompletionController2.ctx).logByKind("Outbound QSO released after completion: call="
                + completedCall2 + " outcome=" + identifier + " view=all-CQs");
    }

    /**
     * The CQ window time is formatted by formatUtcTime, and the pending flag is printed as the
     * boolean it holds.
     */
    private void logCqAutoStartCleared() {
        QsoActionPanel qsoActionPanel1 = (QsoActionPanel) this.target;
        String identifier2 = (String) this.argument;
        TimedFlag timedFlag1 = (TimedFlag) this.extra;
        ((MainActivityBridge) qsoActionPanel1.host).logByKind("CQ response auto-start authorization cleared: reason='"
                + identifier2 + "' pending=" + timedFlag1.enabled + " cqWindow="
                + QsoActionPanel.formatUtcTime(timedFlag1.timestamp));
    }

    /**
     * Records whether the CQ worker is alive and whether TX is locked at the moment the retry is
     * requested.
     */
    private void logInboundCloseoutRetry() {
        QsoActionPanel qsoActionPanel2 = (QsoActionPanel) this.target;
        String callsign = (String) this.argument;
        SlotKind identifier = (SlotKind) this.extra;
        MainActivityBridge host = (MainActivityBridge) qsoActionPanel2.host;
        host.logByKind("Inbound closeout retry requested: call="
                + callsign + " stage=" + identifier.name()
                + " cqWorkerAlive=" + ((TxCoordinator) qsoActionPanel2.queueButton).worker.isWorkerAlive()
                + " txLocked=" + ((ClockHost) host.activity.panels.statusHost).isTxLocked());
    }

    private void logCloseoutReady() {
        SessionAdapter sessionAdapter4 = (SessionAdapter) this.target;
        StatusRecord2 completionStatus4 = (StatusRecord2) this.argument;
        String source4 = (String) this.extra;
        // The session adapter that built this task targets the CQ transmit bridge.
        CqTransmitBridge bridge4 = (CqTransmitBridge) sessionAdapter4.target;
        String message4 = "Automatic QSO closeout remains ready after cleanup wait: call="
                + completionStatus4.message + " phase=" + completionStatus4.state.name()
                + " source=" + source4;
        // Written through the bridge's file logger, not logByKind.
        bridge4.host.bridge.logInfoToFile(message4);
    }

    /**
     * Runs the setup operation and returns the pending lease to the radio session in finally, so
     * the lease is released even when the operation throws.
     */
    private void runAndReleaseLock() {
        SessionAdapter owner6 = (SessionAdapter) this.target;
        RadioSetupTask operation6 = (RadioSetupTask) this.argument;
        SpotSupport lease6 = (SpotSupport) this.extra;
        owner6.getClass();
        final RadioSession d = (RadioSession) owner6.target;
        try {
            operation6.run();
        } finally {
            d.releasePending(lease6);
        }
    }

    /**
     * Same run-then-release pattern, except the carrier is released on the adapter itself.
     */
    private void runAndFinish() {
        SessionAdapter sa15 = (SessionAdapter) this.target;
        RadioSetupTask w15 = (RadioSetupTask) this.argument;
        SpotSupport c15 = (SpotSupport) this.extra;
        sa15.getClass();
        try { w15.run(); } finally { sa15.releaseCarrier(c15); }
    }

    /**
     * The one-element arrays act as mutable cells shared with the code that built the task. Only
     * the first run stores the time and sets the flag, and later runs leave nowMs unchanged.
     */
    private void initTimestampOnce() {
        ReferenceCache cache5 = (ReferenceCache) this.target;
        boolean[] initialized = (boolean[]) this.argument;
        long[] nowMs = (long[]) this.extra;
        if (!initialized[0]) {
            initialized[0] = true;
            nowMs[0] = ReceiveDecisionTiming.readLongOrDefault((ClockSupplier) cache5.snapshot);
        }
    }

    /**
     * Adds to accepted24[0] without resetting it, so earlier counts carry over. For example, three
     * records with one null and one rejected by saveQso add 1. The true flag is passed to every
     * saveQso call.
     */
    private void countAcceptedRecords() {
        QsoLogRepository repository24 = (QsoLogRepository) this.target;
        ArrayList records24 = (ArrayList) this.argument;
        int[] accepted24 = (int[]) this.extra;
        repository24.getClass();
        int size = records24.size();
        for (int i = 0; i < size; i++) {
            QsoRecord2 record = (QsoRecord2) records24.get(i);
            if (record != null && repository24.saveQso(record, true)) {
                accepted24[0]++;
            }
        }
    }

    private void saveAndNotify() {
        QsoLogRepository target23 = (QsoLogRepository) this.target;
        ActivityLog snapshot23 = (ActivityLog) this.argument;
        Descriptor callback23 = (Descriptor) this.extra;
        // The session is written only when a snapshot was supplied. The pending record is
        // serialized before the transaction opens.
        if (snapshot23 != null) target23.writeSession(snapshot23);
        final OperatorDao dao23 = target23.qsoDao;
        final PendingQsoRecord pending23 = PendingQsoRecord.serialize(callback23);
        AdifLotwUtils.runInTransaction(dao23.database, false, true, new SwitchDispatcher(7, dao23, pending23));
    }

    /**
     * Replaces a stored QSO. It loads the old entity by record id and copies its stored fields
     * into the old record. It rejects a new identity already held by another record, and writes a
     * replacement that keeps the old deleted flag and change time. It then runs a follow-up task
     * and deletes the new record's references.
     */
    private void updateQsoRecord() {
        QsoLogRepository qsoLogRepository25 = (QsoLogRepository) this.target;
        QsoRecord2 oldQso25 = (QsoRecord2) this.argument;
        QsoRecord2 newQso25 = (QsoRecord2) this.extra;
        OperatorDao qsoDao25 = qsoLogRepository25.qsoDao;
        StoredQso oldEntity25 = qsoDao25.findEntityByKey(oldQso25.recordId);
        OperatorDataDatabase_Impl database25 = qsoDao25.database;
        Clock.copyStoredFields(oldQso25, oldEntity25 == null ? null : qsoLogRepository25.toQsoRecord(oldEntity25));
        qsoLogRepository25.ensureActivity(newQso25, false);
        StoredQso conflict25 = qsoDao25.findEntityByName(newQso25.identityKey());
        // A match on the new identity key is allowed only when its callsign field equals the old
        // record id. Otherwise the edit is rejected.
        if (conflict25 != null && !conflict25.callsign.equals(oldQso25.recordId)) {
            RemoteDataLoader.throwIllegalMessage("Another QSO already has these details.");
            return;
        }
        StoredQso replacement25 = StoredQso.fromQso(newQso25, oldEntity25 != null && oldEntity25.deletedFlag,
                oldEntity25 == null ? 0L : oldEntity25.lastChangeMillis);
        int rows25 = (Integer) AdifLotwUtils.runInTransaction(database25, false, true, new UpdateStoredQsoTask(qsoDao25, replacement25, 1));
        // Exactly one updated row is required. Zero means the record is gone, and the later steps
        // are skipped.
        if (rows25 != 1) {
            SpotClient.raiseStateMessage("The selected QSO is no longer in the log.");
            return;
        }
        AdifLotwUtils.runInTransaction(database25, false, true, new SyncQueryTask(21, newQso25.recordId));
        List references25Spot = QsoReference.buildReferences(newQso25);
        // deleteRecords is called only when the built reference list is non-empty.
        if (!references25Spot.isEmpty()) qsoDao25.deleteRecords(references25Spot);
    }

    private void commitIfAllowed() {
        LogbookRepository lookupGateway26 = (LogbookRepository) this.target;
        String lookupCall26 = (String) this.argument;
        MqttClient details26 = (MqttClient) this.extra;
        // The repository's session key is the PSK Reporter spot monitor whose subscription this is.
        RadioLogger gate26 = (RadioLogger) lookupGateway26.sessionKey;
        // The commit happens only while this call and client are the running subscription.
        if (gate26.isAccepted(lookupCall26, details26)) gate26.commit(lookupCall26, details26);
    }

    /**
     * The refresh is scheduled whenever loaded is set, independent of the poll task. The poll
     * starts only if it is not cancelled and is both armed and ready. The start time is recorded
     * before the timer starts and finish(true) is called.
     */
    private void finalizeIfReady() {
        boolean[] loaded27 = (boolean[]) this.target;
        NwsAlertPresenter presenter27 = (NwsAlertPresenter) this.argument;
        PollTask knownShortCall27 = (PollTask) this.extra;
        if (loaded27[0]) presenter27.scheduleRefresh();
        if (!knownShortCall27.cancelled && knownShortCall27.armed && knownShortCall27.ready) {
            knownShortCall27.startedAtMillis = Clock.source.getAsLong();
            knownShortCall27.timer.start();
            knownShortCall27.finish(true);
        }
    }

    /**
     * Builds a three-line weather info text: alerts, then radar, then a geometry note. The radar
     * line reads off when there is no state or it is disabled.
     */
    private void buildNwsStatus() {
        SpotsController spotsController28 = (SpotsController) this.target;
        AtomicReference<RadarState> radar28 = (AtomicReference<RadarState>) this.argument;
        AtomicReference<LoadOutcome> nwsAlert28 = (AtomicReference<LoadOutcome>) this.extra;
        Context ctx28 = spotsController28.activity;
        RadarState radarState28 = radar28.get();
        String radarLabel28 = radarState28 == null || !radarState28.enabled
                ? ctx28.getString(R.string.spots_nws_radar_enabled) + ": off"
                : ctx28.getString(R.string.spots_nws_radar_status, radarState28.total, radarState28.current);
        LoadOutcome result28 = nwsAlert28.get();
        final String alertText;
        // The checks run in order: no outcome shows alerts off, ok shows loading, a non-empty
        // message is shown as is, no alert set shows unavailable, and anything else shows counts.
        if (result28 == null) {
            alertText = ctx28.getString(R.string.spots_nws_alerts_off);
        } else {
            String status = result28.message;
            if (result28.ok) alertText = ctx28.getString(R.string.spots_nws_alerts_loading);
            else if (!status.isEmpty()) alertText = status;
            else if (result28.status == null) alertText = ctx28.getString(R.string.spots_nws_alerts_unavailable);
            else {
                NwsAlertSet alerts28 = result28.status;
                Map alertsById28 = (Map) alerts28.alertsById;
                // For example, 3 alerts by id and featureCount 2 pick plural forms for 3 polygons
                // and 2 omitted, followed by the short fetch time.
                alertText = ctx28.getString(R.string.spots_nws_alerts_status,
                        ctx28.getResources().getQuantityString(R.plurals.spots_nws_alerts_polygon_count,
                                alertsById28.size(), alertsById28.size()),
                        ctx28.getResources().getQuantityString(R.plurals.spots_nws_alerts_omitted_count,
                                alerts28.featureCount, alerts28.featureCount),
                        DateFormatters.formatShort(alerts28.fetchedAt));
            }
        }
        spotsController28.host.showInfo(
                ctx28.getString(R.string.spots_nws_weather_status),
                alertText + "\n" + radarLabel28 + "\n"
                        + ctx28.getString(R.string.spots_nws_alerts_geometry_note));
    }
}
