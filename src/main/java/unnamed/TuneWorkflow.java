/*
 * Runs a Tune (type 1) or Auto Tune (type 2) workflow as a numbered state machine guarded by the
 * object lock. refreshReadiness records the band, frequency and VFO and can start beginSafetyCheck
 * (state 2), which queues work on the executor. checkCapability moves to 3, 4 or 1,
 * confirmStartIfSafe moves from 3 to 4, and startTune reserves the transmitter, submits a TuneTask
 * and enters state 5. States 5 to 7 count as active, and requestStop moves to 7. A generation
 * counter is raised on readiness changes, disconnects, safety starts and close, so a capability
 * result for an older generation is dropped.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

public final class TuneWorkflow implements AutoCloseable {
    public final int workflowType;
    public final TxCoordinator radio;
    public final Geography usbController;
    public final ActivitySession ui;
    public final LongSupplier clock;
    public final LongSupplier blinkClock;
    public final ExecutorService executor;
    public boolean ready;
    public boolean readyAtCheck;
    public Band band;
    public long frequency;
    public FtMode vfo;
    /**
     * The workflow starts in state 1.
     */
    public int state = 1;
    public String statusMessage;
    public MeterReadings result;
    public long attemptCount;
    public long startedAt;
    public long targetValue;
    public long progressStep;
    public FtMode requestedVfo;
    public FtMode pendingVfo;
    public boolean stopRequested;
    public boolean safetyPending;
    public boolean connectionLost;
    public boolean closing;
    public long generation;
    public Future task;

    /**
     * Only radio, executor and the type are checked; usbController, ui and the clocks are taken as
     * given.
     */
    public TuneWorkflow(int workflowType, TxCoordinator radio, Geography usbController, ActivitySession ui, LongSupplier clock, LongSupplier blinkClock, ExecutorService executor) {
        if (radio == null || executor == null) {
            RemoteDataLoader.throwIllegalMessage("Tune workflow dependencies are required.");
        }
        if (workflowType != 1 && workflowType != 2) {
            RemoteDataLoader.throwIllegalMessage("Only Tune and Auto Tune workflows are supported.");
        }
        this.workflowType = workflowType;
        this.radio = radio;
        this.usbController = usbController;
        this.ui = ui;
        this.clock = clock;
        this.blinkClock = blinkClock;
        this.executor = executor;
        this.statusMessage = "Open the meter to check " + EnumCodes.scanModeLabel(workflowType) + " availability.";
    }

    public static String describeResult(int workflowType, SweepResult result) {
        // A null result, or any status other than 2, reports a stop with the radio restored.
        if (result == null || result.status != 2) {
            return EnumCodes.scanModeLabel(workflowType) + " stopped; radio state restored.";
        }
        MeterReadings reading = (MeterReadings) result.value;
        Double swr = reading == null ? null : reading.swr;
        if (swr == null || !Double.isFinite(swr)) {
            // A completed result without a finite SWR still counts as completed, with a wording
            // that depends on the type.
            return workflowType == 1 ? "Tune completed · result unavailable" : EnumCodes.scanModeLabel(workflowType) + " completed";
        }
        if (workflowType == 1) {
            // An SWR of 1.234 prints as "final observed SWR 1.23".
            return String.format(Locale.US, "Tune completed · final observed SWR %.2f", swr);
        }
        return String.format(Locale.US, "%s completed · final SWR %.2f", EnumCodes.scanModeLabel(workflowType), swr);
    }

    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        // An IllegalStateException with message " busy " gives "IllegalStateException: busy"; a
        // null or blank message gives just the class name.
        return throwable.getClass().getSimpleName() + ((message == null || message.trim().isEmpty()) ? "" : ": " + message.trim());
    }

    public final synchronized boolean activeUnlocked() {
        return state == 5 || state == 6 || state == 7;
    }

    public final void onRadioDisconnected() {
        // requestStop acts only while active. The generation is then raised under the lock, so an
        // outstanding capability check is discarded.
        requestStop("Radio disconnected; stopping " + EnumCodes.scanModeLabel(workflowType) + "…");
        synchronized (this) {
            generation++;
            connectionLost = true;
            ready = false;
            // An active run keeps its stopping state, so the running task can finish restoring the
            // radio.
            if (!activeUnlocked()) {
                state = 1;
                statusMessage = EnumCodes.scanModeLabel(workflowType).concat(" requires a connected, verified radio.");
                progressStep = 0;
                pendingVfo = null;
            }
        }
        notifyUi();
    }

    public final void refreshReadiness(Band currentBand, long currentFrequency, FtMode currentVfo) {
        // The preflight is read outside the lock, from the ui and radio.
        boolean preflightReady = ui.isRadioReady() && !ui.isQsoActive() && !ui.isCallingCq() && !radio.isBusy();
        synchronized (this) {
            if (closing || activeUnlocked()) {
                return;
            }
            // Unchanged inputs with ready already true return at once, which avoids repeated
            // safety checks.
            if (ready && band == currentBand && frequency == currentFrequency && vfo == currentVfo && readyAtCheck == preflightReady) {
                return;
            }
            ready = true;
            this.band = currentBand;
            frequency = currentFrequency;
            vfo = currentVfo;
            readyAtCheck = preflightReady;
            generation++;
            state = 1;
            progressStep = 0;
            pendingVfo = null;
            statusMessage = "Requires a ready, idle radio and a valid operating frequency.";
            // While a check is pending, ready is cleared, so the next refresh with the same inputs
            // is not skipped by the test above.
            if (safetyPending) {
                ready = false;
                return;
            }
        }
        // A safety check needs a passed preflight, a non-null band and a positive frequency;
        // otherwise only the UI is refreshed.
        boolean shouldBeginSafety = preflightReady && currentBand != null && currentFrequency > 0;
        if (shouldBeginSafety) {
            beginSafetyCheck(currentBand);
        } else {
            notifyUi();
        }
    }

    public final synchronized TuneStatus snapshot() {
        boolean blinkOn = false;
        if (state == 6) {
            long elapsed = Math.max(0L, blinkClock.getAsLong() - startedAt);
            // The blink toggles every 500 ms: 0 to 499 ms elapsed is on and 500 to 999 ms is off.
            blinkOn = (elapsed / 500L % 2L) == 0L;
        }
        return new TuneStatus(state, statusMessage, result, attemptCount, blinkOn, progressStep, pendingVfo,
                targetValue, requestedVfo);
    }

    /** The snapshot under the name the activity's pause handling reads it by. */
    public final TuneStatus tuneState() {
        return snapshot();
    }

    /**
     * The operator confirmed the radio requirement the capability check reported (state 3). The
     * workflow becomes ready (state 4) only if the radio is still ready with no QSO, CQ or
     * transmission; otherwise it falls back to state 1.
     */
    public final void confirmStartIfSafe(Band band) {
        synchronized (this) {
            // The confirmation is honoured only in state 3; in any other state it is ignored.
            if (closing || activeUnlocked() || state != 3) {
                return;
            }
            if (!ui.isRadioReady() || ui.isQsoActive() || ui.isCallingCq() || radio.isBusy()) {
                state = 1;
                statusMessage = EnumCodes.scanModeLabel(workflowType).concat(" requires a ready radio with no active QSO, CQ or transmission.");
            } else {
                this.band = band;
                state = 4;
                statusMessage = EnumCodes.scanModeLabel(workflowType).concat(" confirmed; ready to start.");
            }
        }
        notifyUi();
    }

    public final String startTune(Band band, long currentMaxFrequency, long minFrequency, FtMode preflightReason) {
        ReleaseToken reservation;
        synchronized (this) {
            if (closing) {
                return EnumCodes.scanModeLabel(workflowType) + " is unavailable while the application is closing.";
            }
            // A start is allowed only from state 4 or 8; otherwise the current status message is
            // returned as the refusal text.
            if (state != 4 && state != 8) {
                return statusMessage;
            }
            if (!ui.isRadioReady()) {
                return EnumCodes.scanModeLabel(workflowType) + " requires a connected, ready radio.";
            }
            if (ui.isQsoActive()) {
                return EnumCodes.scanModeLabel(workflowType) + " is unavailable during an active QSO.";
            }
            if (ui.isCallingCq()) {
                return EnumCodes.scanModeLabel(workflowType) + " is unavailable while calling CQ.";
            }
            long now = clock.getAsLong();
            Owner2 actionType = workflowType == 2 ? Owner2.AUTO_TUNE : Owner2.TUNE;
            // The transmitter is reserved for 30 seconds from now; a null reservation means
            // another owner holds it.
            reservation = radio.reserve(actionType, now, now + 30_000L);
            if (reservation == null) {
                return EnumCodes.scanModeLabel(workflowType) + " is unavailable while " + radio.currentReservationLabel() + " owns the transmitter.";
            }
            stopRequested = false;
            result = null;
            // attemptCount grows only after a reservation succeeds.
            attemptCount++;
            startedAt = blinkClock.getAsLong();
            targetValue = currentMaxFrequency;
            requestedVfo = preflightReason;
            progressStep = 0;
            pendingVfo = null;
            state = 5;
            // A non-positive minFrequency still starts the task, but the status says the frequency
            // is unavailable.
            statusMessage = (minFrequency > 0) ? "Starting " + EnumCodes.scanModeLabel(workflowType) + "…" : EnumCodes.scanModeLabel(workflowType).concat(" frequency is unavailable.");
            try {
                task = executor.submit(new TuneTask(this, band, minFrequency, currentMaxFrequency, preflightReason, reservation));
            } catch (RuntimeException | LinkageError exception) {
                radio.cancel(reservation);
                task = null;
                state = 9;
                statusMessage = EnumCodes.scanModeLabel(workflowType) + " could not start: " + describeError(exception);
                try {
                    ui.logMessage(statusMessage);
                } catch (RuntimeException | LinkageError logFailure) {
                }
                notifyUi();
                return statusMessage;
            }
        }
        notifyUi();
        // An empty string tells the caller the run started.
        return "";
    }

    public final void requestStop(String reason) {
        synchronized (this) {
            if (!activeUnlocked()) {
                return;
            }
            stopRequested = true;
            state = 7;
            // A blank reason falls back to the default stopping text.
            statusMessage = (reason.trim().isEmpty()) ? "Stopping and restoring the radio…" : reason.trim();
        }
        notifyUi();
    }

    public final void checkCapability(Band _band, long _generation) {
        TuneRestriction restriction;
        try {
            // Exceptions and linkage errors from the device query become an unavailable
            // restriction rather than propagating.
            UsbDevice device = ((RadioAudioDevice) usbController.audioOrDxcc).getUsbDevice();
            restriction = (TuneRestriction) ((RuntimeServiceHub) usbController.hubOrUsAreas).requestDevice(device, new SafetyRestoreCall(usbController, _band, 1));
        } catch (Exception | LinkageError failure) {
            restriction = TuneRestriction.unavailable(describeError(failure));
        }

        synchronized (this) {
            // The outcome is dropped if the workflow is closing, the generation has moved on, or a
            // run is active.
            if (!closing && _generation == generation && !activeUnlocked()) {
                // State 2 (confirmation required) leads to state 3. A usable restriction leads to state 4 and clears
                // connectionLost. Anything else returns to state 1.
                if (restriction != null && restriction.state == 2) {
                    state = 3;
                    statusMessage = restriction.explanation;
                } else if (restriction != null && restriction.isUsable()) {
                    connectionLost = false;
                    state = 4;
                    statusMessage = restriction.explanation;
                } else {
                    state = 1;
                    statusMessage = (restriction == null) ? "The radio did not report Tune capability." : restriction.explanation;
                }
            } else {
                return;
            }
        }
        notifyUi();
    }

    @Override
    public final void close() {
        Future activeTask = null;
        synchronized (this) {
            // A second close returns at once.
            if (closing) {
                return;
            }
            closing = true;
            generation++;
            stopRequested = true;
            if (activeUnlocked()) {
                state = 7;
                statusMessage = "Application closing; restoring the radio…";
            }
            // The task is read under the lock but awaited outside it, so the task can still take
            // the lock while it finishes.
            activeTask = task;
        }

        if (activeTask != null) {
            try {
                // The wait lasts up to 10 seconds. An interruption re-sets the thread's flag,
                // Errors other than LinkageError are rethrown, and other failures are only logged.
                activeTask.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException interruption) {
                Thread.currentThread().interrupt();
            } catch (TimeoutException timeout) {
                ui.logMessage(EnumCodes.scanModeLabel(workflowType).concat(" cleanup exceeded the shutdown deadline."));
            } catch (ExecutionException execution) {
                Throwable cause = execution.getCause();
                if (cause instanceof Error && !(cause instanceof LinkageError)) {
                    throw (Error) cause;
                }
                ui.logMessage(new StringBuilder(EnumCodes.scanModeLabel(workflowType)).append(" shutdown failed: ").append(describeError(execution)).toString());
            }
        }

        // After the task, the executor gets another 10 seconds before shutdownNow, and
        // interruption also forces shutdownNow.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                ui.logMessage(EnumCodes.scanModeLabel(workflowType).concat(" worker did not stop after cleanup."));
                executor.shutdownNow();
            }
        } catch (InterruptedException interruption) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // A worker that still has not terminated is reported as an error.
        if (!executor.isTerminated()) {
            Log3.error("Radio service worker has not confirmed shutdown; hardware handover is blocked.");
        }
    }

    public final void notifyUi() {
        ActivitySession activity = ui;
        try {
            // A refresh failure is logged instead of thrown, so the state changes that caller made
            // stay in place.
            activity.refreshUi();
        } catch (RuntimeException | LinkageError failure) {
            activity.logMessage(new StringBuilder(EnumCodes.scanModeLabel(workflowType)).append(" UI update failed: ").append(describeError(failure)).toString());
        }
    }

    public final void beginSafetyCheck(Band band) {
        long _generation;
        synchronized (this) {
            // safetyPending stops a second check from starting while one is outstanding.
            if (closing || activeUnlocked() || safetyPending) {
                return;
            }
            if (!ui.isRadioReady() || ui.isQsoActive() || ui.isCallingCq() || radio.isBusy()) {
                state = 1;
                statusMessage = EnumCodes.scanModeLabel(workflowType).concat(" requires a ready radio with no active QSO, CQ or transmission.");
                notifyUi();
                return;
            }
            safetyPending = true;
            // The raised generation is captured and passed to the queued work.
            _generation = ++generation;
            state = 2;
            statusMessage = "Checking radio " + EnumCodes.scanModeLabel(workflowType) + " safety…";
        }
        notifyUi();
        Throwable launchFailure = null;
        try {
            // On successful submission the method returns here; only a launch failure reaches the
            // code below.
            executor.execute(new UiUpdate(this, band, _generation, 10));
            return;
        } catch (RuntimeException | LinkageError failure) {
            launchFailure = failure;
        }
        // After a launch failure the pending flag is cleared and the error description becomes the
        // status.
        synchronized (this) {
            safetyPending = false;
            state = 1;
            statusMessage = describeError(launchFailure);
        }
        notifyUi();
    }

    public final String modeName() {
        // Type 2 gives "AUTO_TUNE" and type 1 gives "MANUAL_TUNE".
        return workflowType == 2 ? "AUTO_TUNE" : "MANUAL_TUNE";
    }
}
