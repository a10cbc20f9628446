/*
 * Runs one of ten deferred jobs picked by kind: UI updates, a CQ transmit worker loop, shutdown
 * hook chaining, log lines, POTA QRT result handling and USB permission settling. The generic
 * target, arg1, arg2 and index fields hold each job's inputs, and the branch casts them back to
 * the types it expects. A task built with a kind that does not match its arguments fails with
 * ClassCastException when run. Several branches compare a captured counter, generation or key
 * against live state first, so a task that fires after its owner has moved on does nothing. The
 * USB branch reschedules a new instance of this class until permission settles or its retries run
 * out.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.widget.Button;
import android.widget.TextView;

import app.belleto.app.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Deferred task whose body is selected by {@link #kind}.
 */
public final class DispatchTask3 implements Runnable {

    /**
     * Owner object whose type depends on kind, for example the CQ controller for kind 2 or the USB
     * permission tracker for any kind above 8.
     */
    public final Object target;
    /**
     * First extra argument, typed per kind: a condition, hook, callsign, key or status.
     */
    public final Object arg1;
    public final Object arg2;
    /**
     * Per-kind integer: a close count, hook position, call limit, generation, attempt count or
     * retry attempt, read only by the branch that matches kind.
     */
    public final int index;
    /**
     * Selects the branch in run(): kinds 0 to 8 have their own case, and every other value falls
     * to the USB permission branch, which reschedules itself with 9.
     */
    public final int kind;

    /**
     * The three constructors set the same five fields and differ only in parameter order; this one
     * types the target as AutoCloseable.
     */
    public DispatchTask3(AutoCloseable closeable, int index, Object arg1, Object arg2, int kind)
    {
        this.kind = kind;
        this.target = closeable;
        this.index = index;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public DispatchTask3(Object target, Object arg1, int index, Object arg2, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.index = index;
        this.arg2 = arg2;
    }

    public DispatchTask3(Object target, Object arg1, Object arg2, int index, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.index = index;
    }

    /**
     * Executes the branch for kind on whatever thread or executor this Runnable was handed to; it
     * returns nothing, so results go out through posted tasks and log calls.
     */
    @Override public void run() {
        switch (kind) {
            case 0: {
                final ResourceCloser closer = (ResourceCloser) target;
                final int closeCount = index;
                final ConditionSupplier condition = (ConditionSupplier) arg1;
                final Button button = (Button) arg2;

                // A changed close count means the closer has closed since this task was queued, so
                // the stale task leaves the button alone.
                if (closeCount != closer.closeCount) {
                    return;
                }
                final boolean targetEnabled = condition.getAsBoolean();
                if (!targetEnabled) {
                    return;
                }
                // This branch only ever enables the button; it never disables it when the
                // condition is false.
                button.setEnabled(true);
                break;
            }
            case 1: {
                final ShutdownRegistry hooks = (ShutdownRegistry) target;
                final ShutdownHook nextHook = (ShutdownHook) arg1;
                final List qsoList = (List) arg2;
                final int index = this.index;
                // Runs the hook at this position; chaining continues from index + 1 when it
                // finishes or is optional, and only a required hook that did not finish stops the
                // chain with a failed shutdown.
                final boolean finishedAfterCurrent = hooks.runHook(nextHook);
                if (finishedAfterCurrent || !nextHook.required) {
                    hooks.runHooksFrom(index + 1, qsoList);
                } else {
                    hooks.finishShutdown(/* success= */ false);
                }
                break;
            }
            case 2: {
                final AutoCqController2 controller = (AutoCqController2) target;
                final int maxCalls = index;
                final CqCycleRunner cqLoop = (CqCycleRunner) arg1;
                final CqTransmitSession session = (CqTransmitSession) arg2;
                // Counts only cycles whose runCycle returned true. With maxCalls 3 and results
                // true, false, true, true, completed goes 1, 1, 2, 3, and the limit check first
                // passes on the fourth pass.
                int completed = 0;
                try {
                    while (controller.running) {
                        final int next = completed + 1;
                        try {
                            if (cqLoop.runCycle(next, completed)) {
                                completed = next;
                                // Publishes the new count between markActive and markIdle, with
                                // markIdle in a finally block so a throwing write cannot leave the
                                // lock marked active.
                                controller.lock.markActive();
                                try {
                                    controller.completedCalls = completed;
                                } finally {
                                    controller.lock.markIdle();
                                }
                            }
                            // The call limit is only acted on when stopAtMaxCalls also agrees; the
                            // loop itself keeps going for as long as controller.running stays
                            // true.
                            if (completed >= maxCalls
                                    && controller.stopAtMaxCalls(completed, maxCalls)) {
                                AutoCqController2.runQuietly(new DispatchTask(controller, session, maxCalls));
                            }
                        } catch (InterruptedException interruptedException) {
                            controller.fail("CQ worker interrupted");
                            // Restores the interrupt flag cleared by the catch, so code above this
                            // loop can still see the interruption, then leaves the loop.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception | LinkageError exception) {
                            // A LinkageError is wrapped in IllegalStateException, so the failure
                            // callbacks always receive an Exception.
                            final Exception failure = exception instanceof Exception
                                    ? (Exception) exception
                                    : new IllegalStateException(
                                            AutoCqController2.messageOf(exception), exception);
                            final boolean accepted =
                                    controller.fail(
                                            "CQ transmit exception: "
                                                    + exception.getClass().getSimpleName()
                                                    + ": "
                                                    + AutoCqController2.messageOf(exception));
                            // Whether fail() accepted the message decides which of the two
                            // callbacks reports the failure to the session.
                            if (accepted) {
                                AutoCqController2.runQuietly(
                                        new DispatchTask(
                                                11,
                                                session,
                                                failure));
                            } else {
                                AutoCqController2.runQuietly(
                                        new TaskRunnable4(
                                                controller,
                                                session,
                                                failure,
                                                0));
                            }
                            controller.lock.markActive();
                            try {
                                // Clearing running ends the while loop after the first
                                // non-interrupt failure, so one exception stops the worker.
                                controller.running = false;
                            } finally {
                                controller.lock.markIdle();
                            }
                        }
                    }
                } finally {
                    controller.lock.markActive();
                    try {
                        // Runs on every exit path: normal stop, interrupt, or an error thrown
                        // outside the inner catch.
                        controller.running = false;
                        synchronized (controller) {
                            // Clears the worker reference only when it still points at this
                            // thread, so a newer worker started in the meantime is not dropped.
                            if (Thread.currentThread() == controller.worker) {
                                controller.worker = null;
                            }
                        }
                    } finally {
                        controller.lock.markIdle();
                    }
                    // Reports the final completed count and the limit once the worker has stopped.
                    AutoCqController2.runQuietly(
                            new HistoryCallback(
                                    controller,
                                    session,
                                    completed,
                                    maxCalls,
                                    0));
                }
                break;
            }
            case 3: {
                final ClubLogPanel clublog = (ClubLogPanel) target;
                final Object report = arg1;
                final int reviewId = index;
                final TextView formatter = (TextView) arg2;

                final ClockHost hub = clublog.taskRunner;
                final ClubLogUploader parser = clublog.clubLog;
                int count;
                List rows;
                try {
                    final String callsign = parser.currentCallsign();
                    final OperatorDao dao =
                            parser.qsoDao;
                    // Count and rows are both read here on the current thread; only the finished
                    // result is posted back through the hub.
                    count =
                            dao.countSessionsByKey(callsign);
                    rows =
                            (List) DatabaseExecutor.perform(
                                    dao.database,
                                    true,
                                    false,
                                    new SyncQueryTask(27, callsign));
                } catch (RuntimeException | LinkageError exception) {
                    hub.logEvent("CLUBLOG|event=HISTORY_REVIEWS_FAILED|error=" + exception.getClass().getSimpleName());
                    // On failure, a count of -1 with an empty list is handed to the updater in
                    // place of real data, and the error class name is logged.
                    rows = Collections.EMPTY_LIST;
                    count = -1;
                }
                hub.post(
                        new ReviewHistoryUpdater(
                                clublog,
                                report,
                                reviewId,
                                count,
                                formatter,
                                rows));
                break;
            }
            case 4: {
                final PotaAutoSpotter spotter = (PotaAutoSpotter) target;
                final PotaSpot state = (PotaSpot) arg1;
                final int generation = this.index;
                final MainActivityTask2 activity = (MainActivityTask2) arg2;
                try {
                    // The QRT is posted before the staleness check below, so a stale QRT is
                    // still posted.
                    spotter.stateStore.uploadPotaSpot(state);
                    // All spotter state is read and changed while holding the spotter's monitor,
                    // so generation, closed and pendingQrt are checked and cleared together.
                    synchronized (spotter) {
                        // Any later generation, a closed spotter or a different pending QRT object
                        // (compared by reference) means this result is stale and its state changes
                        // are dropped.
                        if (generation != spotter.generation
                                || spotter.closed
                                || spotter.pendingQrt != state) {
                            return;
                        }
                        spotter.postInFlight = false;
                        spotter.pendingQrt = null;
                        // Zero means no retry is scheduled.
                        spotter.nextAttemptMs = 0L;
                        // Status falls back to the spotting state: "Off" when auto-spot is
                        // disabled, otherwise "Active" once on air, else the armed text.
                        spotter.statusText =
                                spotter.autoSpotEnabled
                                        ? (spotter.spotOnAir
                                        ? "Active"
                                        : "Armed · waiting for first TX")
                                        : "Off";
                        spotter.logger.logMessage("POTA auto-spot QRT posted: " + state.toKeyString());
                        spotter.persistState();
                    }
                    final String status = "POTA QRT posted.";
                    // The UI message is posted only when an activity task was supplied; spotter
                    // state is updated either way.
                    if (activity != null) {
                        final MainActivity mainActivity = activity.activity;
                        ((ActivityBinding) mainActivity.activationSession.host)
                                .post(new ModeChangeAction(mainActivity, status, true, 2));
                    }
                } catch (Exception | LinkageError exception) {
                    synchronized (spotter) {
                        if (generation != spotter.generation
                                || spotter.closed
                                || spotter.pendingQrt != state) {
                            return;
                        }
                        // Clears the in-flight flag for every failure, so the spotter can attempt
                        // the post again.
                        spotter.postInFlight = false;
                        // IllegalArgumentException counts as a permanent rejection and drops the
                        // pending QRT; any other failure keeps it and schedules a retry 60,000 ms
                        // past the clock's current time.
                        if (exception instanceof IllegalArgumentException) {
                            spotter.pendingQrt = null;
                            spotter.nextAttemptMs = 0L;
                            spotter.statusText =
                                    spotter.autoSpotEnabled
                                            ? (spotter.spotOnAir
                                            ? "Active"
                                            : "Armed · waiting for first TX")
                                            : "Off";
                        } else {
                            spotter.nextAttemptMs = spotter.clock.logger.nowMs() + 60_000L;
                            spotter.statusText = "QRT pending · retrying";
                        }
                        spotter.logger.logMessage("POTA auto-spot QRT failed: " + exception.getMessage());
                        spotter.persistState();
                    }
                    final String status =
                            exception instanceof IllegalArgumentException
                                    ? "POTA QRT rejected and will not retry: "
                                    + exception.getMessage()
                                    : "POTA QRT queued after failure: " + exception.getMessage();
                    if (activity != null) {
                        final MainActivity mainActivity = activity.activity;
                        ((ActivityBinding) mainActivity.activationSession.host)
                                .post(new ModeChangeAction(mainActivity, status, false, 2));
                    }
                }
                break;
            }
            case 5: {
                final QsoActionPanel panel = (QsoActionPanel) target;
                final String call = (String) arg1;
                final BoundedQueue session = (BoundedQueue) arg2;
                // The index is printed as the attempt count.
                final int reason = this.index;

                ((MainActivityBridge) panel.host).logByKind(
                        TextUtil.builderOf("Inbound closeout retry canceled: call=", call, " reason=")
                                .append(CodeUtils.sessionStatusName(session.kind).toLowerCase(Locale.US))
                                .append(" attempts=")
                                .append(reason)
                                .toString());
                break;
            }
            case 6: {
                final QsoActionPanel panel = (QsoActionPanel) target;
                final String source = (String) arg1;
                final CqMessage cq = (CqMessage) arg2;
                final int reason = this.index;
                ((MainActivityBridge) panel.host).logByKind(
                                "Inbound closeout retry executing: source="
                                        + source + " attempts=" + reason
                                        + " call=" + cq.callsign);
                break;
            }
            case 7: {
                final SessionAdapter props = (SessionAdapter) target;
                final LogTaskState status = (LogTaskState) arg1;
                final int reason = this.index;
                final String key = (String) arg2;
                // Passes index + 1, so the retried decode runs as the next attempt number.
                props.retryDecode(status, reason + 1, key);
                break;
            }
            case 8: {
                // The target is the TX watchdog's power/SWR monitor.
                final PowerSwrMonitor monitor = (PowerSwrMonitor) target;
                final String reason = (String) arg1;
                final MeterReadings meters = (MeterReadings) arg2;
                final int attempt = this.index;
                final ReceiveHostAdapter listener = monitor.listener;

                final String label = "TX watchdog: " + reason;
                final MainActivity activityRef = listener.activity;
                // The watchdog label replaces the activity's RX status text even when no meter
                // readings came with it.
                activityRef.rxStatus = label;
                if (meters != null) {
                    monitor.update(attempt, meters);
                }
                break;
            }
            default: {
                final UsbPermissionRequestTracker tracker = (UsbPermissionRequestTracker) target;
                // The same delay is used between every settle check and to estimate how long
                // permission took.
                final long settleMillis = tracker.expiryMillis;
                final String key = (String) arg1;
                final int retryAttempt = this.index;
                final UsbDeviceListener listener = (UsbDeviceListener) arg2;

                final MainActivityBridge logRef = tracker.log;
                final MainActivity activityRef = logRef.activity;
                final UsbDevice device =
                        ((RuntimeServiceHub) activityRef.activationSession.firstFeed).findUsbDeviceByKey(key);
                // A key that no longer resolves to a device means the device went away, so the
                // radio session is stopped rather than started.
                if (device == null) {
                    logRef.logStatus("USB device disconnected while permission was being granted.");
                    logRef.stopRadioSession();
                } else if (!tracker.usbManager.hasPermission(device)) {
                    final int attemptNumber = retryAttempt + 1;
                    logRef.logByKind(
                            "USB|event=PERMISSION_SETTLE|attempt=" + attemptNumber
                                    + "|active=false|key="
                                    + CallsignFormatter.format(key));
                    // Starting from attempt 0, checks run at attempts 0 to 4 with up to four
                    // rescheduled copies, each built with kind 9 and one higher attempt number; a
                    // check at attempt 4 that still lacks permission gives up.
                    if (retryAttempt < 4) {
                        activityRef.uiPoster.schedule(
                                new DispatchTask3(
                                        tracker,
                                        key,
                                        attemptNumber,
                                        listener,
                                        9),
                                settleMillis);
                    } else {
                        logRef.logStatus("USB permission did not become active; radio initialization was not started.");
                        logRef.logByKind("USB permission settle failed: " + key);
                        logRef.stopRadioSession();
                    }
                } else {
                    final ActivationSession2 session =
                            activityRef.activationSession;
                    final UsbDevice selected = ((ActivityBinding) session.host).selectedUsbDevice();
                    // An empty key stands for no selection, so the equality test below fails and
                    // initialization is skipped.
                    final String selectedKey =
                            selected == null ? ""
                                    : ActivityBinding.deviceKey(selected);
                    if (!key.equals(selectedKey)) {
                        logRef.logStatus("USB selection changed while permission was being granted; stale initialization skipped.");
                        logRef.stopRadioSession();
                    } else {
                        // The logged wait is an estimate of attempts times delay: a success on
                        // retryAttempt 2 with a 250 ms delay logs 750ms.
                        final int attemptsNeeded = retryAttempt + 1;
                        logRef.logByKind(
                                "USB permission active after "
                                        + attemptsNeeded * settleMillis
                                        + "ms: " + key);
                        logRef.logByKind(
                                "USB|event=PERMISSION_SETTLE|attempt="
                                        + attemptsNeeded + "|active=true|key="
                                        + CallsignFormatter.format(key));
                        // Only a device that still matches the selection and has permission
                        // reaches the listener.
                        listener.onUsbDeviceChanged(device);
                    }
                }
                break;
            }
        }
    }
}
