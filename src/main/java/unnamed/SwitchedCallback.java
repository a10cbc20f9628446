/*
 * Each method is written for one kind of pairing of first and second, and it casts them to the
 * types it expects. A mismatched pairing fails with ClassCastException. Only log, lookup and
 * transform branch on kind. The other methods assume a single pairing whatever the kind is.
 * Several of them lock on the captured object (the queue manager or the location cache) so that
 * their updates land together.
 */
package unnamed;

import kotlin.Unit;

import android.content.res.Resources;
import android.hardware.usb.UsbDevice;

import app.belleto.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared callback implementation; {@code kind} selects which behaviour a method performs,
 * {@code first} and {@code second} carry the captured values.
 */
public final class SwitchedCallback implements StatusCheck, ErrorLogger2, Transformer, RadioLookup, CallableAction, PathTapListener, PttCommand, ThrowingFunction {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchedCallback(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void log(final String s, final Throwable t) {
        final int kind = this.kind;
        final Object second = this.second;
        final Object first = this.first;
        switch (kind) {
            // Kind 3 handles a callsign cache write failure. It reports only the exception's
            // simple class name and then hands the string to saveFallback.
            case 3 -> {
                final CallsignCache callsignCache = (CallsignCache)first;
                final String str = (String)second;
                final StringBuilder errorLabel = new StringBuilder("LOCAL_CACHE|dataset=CALLSIGN|event=WRITE_FAILED|error=");
                errorLabel.append(t.getClass().getSimpleName());
                callsignCache.errorSink.accept(errorLabel.toString());
                callsignCache.saveFallback(str);
            }
            // Every other kind is treated as a QRZ cache write failure for the sanitized record's
            // callsign.
            default -> {
                final QrzCache qrzCache = (QrzCache)first;
                final SanitizedRecord record = (SanitizedRecord)second;
                QrzCache.log(qrzCache.logger, "QRZ|event=CACHE_WRITE_FAILED|call=" + record.callsign + "|error=" + t.getClass().getSimpleName());
            }
        }
    }

    @Override
    public Object lookup(final String s) throws ImportException {
        final int kind = this.kind;
        final QrzConfigGuard qrzConfigGuard = (QrzConfigGuard)this.first;
        final Object second = this.second;
        switch (kind) {
            // Kind 7 inserts one ADIF record. A null ADIF is sent as an empty value after
            // validation.
            case 7 -> {
                final String adif = (String)second;
                final RuntimeServiceHub services = qrzConfigGuard.services;
                RuntimeServiceHub.validateAdif(adif);
                final LinkedHashMap<String, String> request = new LinkedHashMap<>();
                request.put("ADIF", adif == null ? "" : adif);
                final SessionAdapter response = services.sendRequest(s, "INSERT", request);
                final Map rawFields = (Map)response.target;
                // The result is checked before COUNT is read. A COUNT that is missing or not
                // numeric becomes -1, so "1" passes while "2" or "abc" throws.
                RuntimeServiceHub.checkResult(response, "QRZ rejected the QSO");
                int count;
                try {
                    count = Integer.parseInt(RuntimeServiceHub.trimOrEmpty((String)rawFields.get("COUNT")));
                }
                catch (NumberFormatException ex) {
                    count = -1;
                }
                if (count != 1) {
                    throw new ImportException(5, "QRZ INSERT success did not report COUNT=1.");
                }
                String firstNonEmpty = RuntimeServiceHub.firstNonEmpty(rawFields, "LOGID", "LOGIDS");
                // A comma means several log IDs came back, so the value is cleared and the digit
                // check below then decides.
                if (firstNonEmpty.contains(",")) {
                    firstNonEmpty = "";
                }
                if (!QrzAdifUtil.isDigits(firstNonEmpty)) {
                    throw new ImportException(5, "QRZ INSERT success did not return one valid log ID.");
                }
                return new TrimmedText(firstNonEmpty);
            }
            default -> {
                final QrzSyncRecord qrzSyncRecord = (QrzSyncRecord)second;
                final RuntimeServiceHub runtimeServiceHub = qrzConfigGuard.services;
                final String logId = qrzSyncRecord.logId;
                List<AdifEntry> list;
                // The fetch runs only when the log ID is all digits, for example
                // "LOGIDS:123,TYPE:ADIF". Otherwise throwIllegalMessage is called and no request
                // is sent.
                if (QrzAdifUtil.isDigits(logId)) {
                    list = runtimeServiceHub.fetchAdifEntries(s, "LOGIDS:" + logId + ",TYPE:ADIF");
                }
                else {
                    RemoteDataLoader.throwIllegalMessage("A valid QRZ log ID is required.");
                    list = null;
                }
                return list;
            }
        }
    }

    @Override
    public Object transform(final ResultSetter resultSetter) {
        final int kind = this.kind;
        final DirectExecutor instance = DirectExecutor.INSTANCE;
        final Object second = this.second;
        final Executor executor = (Executor)this.first;
        switch (kind) {
            case 4 -> {
                final ForegroundRequest foregroundRequest = (ForegroundRequest)second;
                // The flag starts false and is shared by the listener on the task future, if one
                // exists, and the runnable. Both therefore act on the same state.
                final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                final Describable taskFuture = resultSetter.taskFuture;
                if (taskFuture != null) {
                    taskFuture.addListener(new FlagListener(atomicBoolean, 0), instance);
                }
                executor.execute(new TaskRunnable4(atomicBoolean, resultSetter, foregroundRequest, 11));
                // Kind 4 returns this label string, while the other branch returns Unit.
                return "setForegroundAsync";
            }
            default -> {
                final ResultSource resultSource = (ResultSource)second;
                final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
                final Describable taskFuture2 = resultSetter.taskFuture;
                if (taskFuture2 != null) {
                    taskFuture2.addListener(new FlagListener(atomicBoolean2, 1), instance);
                }
                executor.execute(new DispatchRunnable5(atomicBoolean2, resultSetter, resultSource, 4));
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public void onAreaTapped(final String s) {
        final SpotsController spotsController = (SpotsController)this.first;
        final NwsAlertSet nwsAlertSet = (NwsAlertSet)this.second;
        AlertDetails weatherAlert;
        // A missing alert set, or an id with no alert, shows nothing.
        if (nwsAlertSet == null) {
            weatherAlert = null;
        }
        else {
            weatherAlert = (AlertDetails)((Map<String, AlertDetails>)nwsAlertSet.alertsById).get(s);
        }
        if (weatherAlert != null) {
            // The message joins the headline and the description with a middle dot, then adds the
            // source on a new line.
            spotsController.host.showAlert(s, weatherAlert.headline + " \u00b7 " + weatherAlert.description + "\nSource: National Weather Service");
        }
    }

    public void publishSnapshot(final Geography callsignResolver) {
        final QsoQueueManager ingest = (QsoQueueManager)this.first;
        final Config config = (Config)this.second;
        // The resolver swap, the reapplication to every entry and the revision bump happen under
        // one lock, so they are done as one step.
        synchronized (ingest) {
            ingest.callsignResolver = callsignResolver;
            for (final RadioQso radioQso : (Collection<RadioQso>)ingest.entriesByKey.values()) {
                radioQso.applyLookup(ingest.callsignResolver);
            }
            ++ingest.revision;
        }
        // The config callback runs after the lock is released.
        config.run();
    }

    @Override
    public Object apply(final RuntimeServiceHub runtimeServiceHub) {
        // The emergency RX form is built on the radio controller itself (RadioSession in second,
        // LogForwarder in third); ActivationRequest, the sweep status, carries no controller.
        final String s = (String)this.second;
        final RadioOperatingController radioOperatingController = (RadioOperatingController)this.first;
        runtimeServiceHub.ensureActive();
        ((RadioSession)radioOperatingController.second).changeMode(ConnectionState.RECOVERING, s);
        ((LogForwarder)radioOperatingController.third).debug("Emergency radio RX requested; reason='" + s + "'");
        return null;
    }

    public Geography loadDataTables() throws IOException {
        final Resources resources = (Resources)this.first;
        final LogForwarder logForwarder = (LogForwarder)this.second;
        // Try-with-resources closes all three table streams, even when parsing throws.
        try (InputStream prefixStream = resources.openRawResource(R.raw.cty_prefixes);
             InputStream gridStream = resources.openRawResource(R.raw.wsjtx_grid);
             InputStream subdivisionStream = resources.openRawResource(R.raw.canada_grid_subdivisions)) {
            final Geography base = Geography.parseTables(prefixStream, gridStream, subdivisionStream);
            try (InputStream dxccStream = resources.openRawResource(R.raw.contact_dxcc)) {
                final PinnedDxccTable pinned = PinnedDxccTable.parsePinned(dxccStream);
                // The result keeps the base prefix, grid and subdivision maps, with the pinned
                // table added.
                return new Geography((LinkedHashMap)base.prefixes, (LinkedHashMap)base.gridSquares, (LinkedHashMap)base.subdivisions, pinned);
            }
            catch (RuntimeException | IOException | LinkageError ex) {
                // Pinned DXCC data is optional; fall back to the base tables
                try {
                    // Any failure while logging the warning is swallowed, so the base tables are
                    // still returned.
                    logForwarder.logger.warn("Pinned DXCC data unavailable: " + AwardLabels.describe(ex));
                }
                catch (RuntimeException | LinkageError ignored) {
                }
            }
            return base;
        }
    }

    public void updateSignalStats(final boolean valid, final int count, final long total) {
        final ActivationLocationCache activationLocationCache = (ActivationLocationCache)this.first;
        final ProgramId programId = (ProgramId)this.second;
        synchronized (activationLocationCache) {
            // Nothing is recorded after the cache is closed, without a program id, or for an
            // invalid or non-positive reading.
            if (activationLocationCache.closed || programId == null) {
                return;
            }
            if (!valid || count <= 0 || total <= 0L) {
                return;
            }
            // The snapshot is stored as "count:total", for example 3 and 120 give "3:120".
            final String stats = count + ":" + total;
            // put returns the previous value. A new or changed string, including a first entry
            // whose previous value is null, marks a refresh as pending and schedules it.
            if (!stats.equals(activationLocationCache.snapshots.put(programId, stats))) {
                activationLocationCache.refreshPending = true;
                activationLocationCache.scheduleRefresh();
            }
            else if (activationLocationCache.refreshPending) {
                // An unchanged value only schedules another refresh while an earlier one is still
                // pending.
                activationLocationCache.scheduleRefresh();
            }
        }
    }

    /** A catalog refresher's snapshot (active, limit, end time) goes the signal-stats way. */
    public void onSnapshot(final boolean active, final int limit, final long endMillis) {
        updateSignalStats(active, limit, endMillis);
    }

    /** A catalog cache's status (ready, count, time) goes the signal-stats way too. */
    public void onStatus(final boolean ready, final int count, final long elapsedMillis) {
        updateSignalStats(ready, count, elapsedMillis);
    }

    @Override
    public boolean isActive() {
        // The check is active while the controller is closing or while the status check in second
        // still reports active.
        return ((ActivationController)this.first).isClosing() || AlignmentWindow.isStillActive((StatusCheck)this.second);
    }

    public void editQso(final QsoRecord2 updated, final ActionConsumer actionConsumer) {
        final LogbookView logbookView = (LogbookView)this.first;
        final QsoRecord2 original = (QsoRecord2)this.second;
        final RadioDeviceController controller = ((ActivityBinding)logbookView.presenter).owner.services.controller;
        // getClass throws NullPointerException on a null controller before any edit work starts.
        controller.getClass();
        // This flag is shared by the queued task and every acknowledgeEdit call for this edit.
        final AtomicBoolean atomicBoolean = new AtomicBoolean();
        final SaveResult rejected = SaveResult.REJECTED;
        // A missing original or updated contact is rejected straight away and nothing is queued.
        if (original == null || updated == null) {
            controller.acknowledgeEdit(atomicBoolean, actionConsumer, new EditAck(rejected, null, "QSO edit is missing a contact."));
            return;
        }
        String s;
        try {
            // When queueMutation returns true, the queued task owns the acknowledgement, so
            // nothing more is sent here.
            if (((QsoCommitter)controller.audioManager).queueMutation("edit-qso", new RadioSessionTask(controller, original, updated, atomicBoolean, actionConsumer))) {
                return;
            }
            s = "QSO edit could not start because durable storage is unavailable.";
        }
        catch (RuntimeException | LinkageError ex) {
            // A queue that throws is reported with the exception's name appended to the message.
            s = CodeUtils.appendExceptionName("Storage queue is unavailable: ", ex);
        }
        controller.acknowledgeEdit(atomicBoolean, actionConsumer, new EditAck(rejected, null, s));
    }

    public TrackedFutureTask submitTask(final String s, final Runnable runnable, final ErrorLogger2 callable) {
        final TaskExecutorRegistry taskExecutorRegistry = (TaskExecutorRegistry)this.first;
        final TaskType taskType = (TaskType)this.second;
        final TaskExecutorStats taskExecutorStats = ((EnumMap<TaskType, TaskExecutorStats>)taskExecutorRegistry.primary).get(taskType);
        // A blank name such as "  " trims to empty and falls back to the type label plus "-task".
        // A null name throws before any counter changes.
        final String trim = s.trim();
        String taskName;
        if (trim.isEmpty()) {
            taskName = taskType.label + "-task";
        }
        else {
            taskName = trim;
        }
        Throwable failure;
        try {
            taskExecutorStats.submitted.incrementAndGet();
            // The scheduler from the registry is passed to the task as its clock.
            final TrackedFutureTask trackedFutureTask = new TrackedFutureTask(taskExecutorStats, taskName, runnable, callable, (ClockSupplier)taskExecutorRegistry.scheduler);
            try {
                taskExecutorStats.executor.execute(trackedFutureTask);
                return trackedFutureTask;
            }
            catch (RuntimeException | LinkageError ex) {
                failure = ex;
                // The failed count rises only if this call is the one that flips cancelled from
                // false to true, so one rejected task is counted once.
                if (trackedFutureTask.cancelled.compareAndSet(false, true)) {
                    trackedFutureTask.stats.failed.incrementAndGet();
                }
            }
        }
        catch (RuntimeException | LinkageError ex) {
            taskExecutorStats.failed.incrementAndGet();
            try {
                // Errors thrown by the logger are swallowed in both paths, so the caller always
                // gets null on failure.
                callable.log(taskName, ex);
            }
            catch (RuntimeException | LinkageError ignored) {
            }
            return null;
        }
        try {
            callable.log(taskName, failure);
        }
        catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    // Not an Action: Action.run() would clash with PttCommand's String run() on this class.
    public void cleanupAndDisconnect() {
        final RadioSession3 radioSession3 = (RadioSession3)this.first;
        final String s = (String)this.second;
        final RuntimeServiceHub lock = radioSession3.lock;
        // markActive and markIdle bracket the shutdown. The finally block clears the active mark
        // even when closing the controller throws.
        lock.markActive();
        try {
            radioSession3.closeController();
            // The transport goes to DISCONNECTED with the given reason only after the controller
            // has closed without an error.
            radioSession3.transportThread.setState(ConnectionState.DISCONNECTED, s);
        }
        finally {
            lock.markIdle();
        }
    }

    @Override
    public String run() throws InterruptedException, RadioCommandException, RadioStateException {
        final RfPowerAdjuster rfPowerAdjuster = (RfPowerAdjuster)this.first;
        final PttCommand pttCommand = (PttCommand)this.second;
        rfPowerAdjuster.logStage("ptt-request", "");
        // If the wrapped command throws, the ptt-confirmed stage is never logged.
        final String run = pttCommand.run();
        rfPowerAdjuster.logStage("ptt-confirmed", run);
        return run;
    }

    @Override
    public Object call() {
        final RadioDeviceController controller = (RadioDeviceController)this.first;
        final UsbDevice usbDevice = (UsbDevice)this.second;
        // The device request carries a kind-13 dispatcher bound to the same controller.
        return ((RuntimeServiceHub)controller.qsoLauncher).requestDevice(usbDevice, new ActionDispatcher(13, controller));
    }
}
