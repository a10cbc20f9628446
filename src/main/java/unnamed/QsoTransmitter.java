/*
 * Sends one prepared QSO frame and decides whether the QSO workflow may count it as sent.
 * transmitQso checks for cancellation and a connected radio, and moves late frames to the next
 * slot of the same parity. It then reserves the radio on the transport thread and calls
 * runTransmitWindow. That method waits for the waveform, configures audio, plays it through the
 * transceiver and picks a single outcome message. recordTransmitOutcome then credits the reply to
 * the workflow or reports why it was not credited. The TransmitState is shared with callbacks and
 * is read under its own lock, and releaseTransmit runs on every path out of the playback window.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives one prepared QSO frame through radio reservation, waveform playback and workflow bookkeeping.
 */
public final class QsoTransmitter implements AutoCloseable {
    /**
     * Lead time in milliseconds: waits before reservation and before playback end this long ahead
     * of the slot start rather than at it.
     */
    private static final long PRE_PTT_TIMEOUT_MS = 2000L;

    public final RuntimeServiceHub audioEngine;
    public final QsoSession qsoWorkflow;
    public final RadioSession radioState;
    public final AppSupport qsoContext;
    public final TxCoordinator session;
    public final RadioOperatingController transceiver;
    public final LocalCacheStore scheduler;
    public final SessionAdapter txRouteGuard;
    public final ScopedTasks outputRunner;
    /**
     * Cleanup handed to close(); getAndSet(null) there means a given Runnable runs at most once
     * through close.
     */
    public final AtomicReference<Runnable> pendingCleanup = new AtomicReference<>();
    public final AtomicLong startedCount = new AtomicLong();
    public final AtomicLong finishedCount = new AtomicLong();

    /**
     * Stores the collaborators as given and builds the output runner from the switch callback plus
     * a trace callback bound to qsoContext.
     */
    public QsoTransmitter(TxCoordinator session, RadioOperatingController transceiver,
                          RadioSession radioState, RuntimeServiceHub audioEngine,
                          LocalCacheStore scheduler,
                          QsoSession qsoWorkflow, SessionAdapter txRouteGuard,
                          AppSupport qsoContext,
                          SwitchedCallback switchedCallback) {
        this.session = session;
        this.transceiver = transceiver;
        this.scheduler = scheduler;
        this.radioState = radioState;
        this.audioEngine = audioEngine;
        this.qsoWorkflow = qsoWorkflow;
        this.txRouteGuard = txRouteGuard;
        this.qsoContext = qsoContext;
        this.outputRunner = new ScopedTasks(switchedCallback,
                new TxTraceCallback(qsoContext));
    }

    /**
     * Runs one cleanup action so that a RuntimeException or LinkageError from it is logged under
     * the label instead of propagating, letting the caller continue with later steps. Other Error
     * types still propagate.
     */
    public static void runStep(RfPowerAdjuster rfAdjuster, String label, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError failure) {
            try {
                rfAdjuster.logStage("cleanup-failed", label + ": " + failure);
            } catch (RuntimeException | LinkageError logFailure) {
                // Logging must not bypass later cleanup.
            }
        }
    }

    @Override
    public final void close() {
        // A null result means no transmission is in progress, so there is nothing to cancel before
        // the runner is closed and the pending cleanup is run.
        TransmitState state = session.slot.getResult();
        if (state != null) {
            state.cancel("QSO transmit scope closed");
        }
        outputRunner.close();
        Runnable cleanup = pendingCleanup.getAndSet(null);
        if (cleanup != null) cleanup.run();
    }

    /**
     * Decides, in this order, between an operator pause, an aborted transmission and a normal
     * finish. Only the last can set completed, and only when the workflow still matches the
     * contact snapshot and accepts the reply. A pause takes precedence even when a failure reason
     * is also set, but the flag is raised only when there is neither a failure nor a cancel.
     */
    public final void recordTransmitOutcome(PreparedQso prepared,
                                            TransmitState state,
                                            AtomicReference<String> failureReason,
                                            AtomicBoolean completed,
                                            StringBuilder report, QsoContact contact,
                                            RfPowerAdjuster rfAdjuster) {
        boolean operatorSuspended;
        synchronized (state) {
            operatorSuspended = state.paused;
        }
        if (operatorSuspended) {
            if (failureReason.get() == null && !state.canceled.get()) {
                session.raiseFlag();
            }
            String verdict;
            // queued is read under the state lock because callbacks write it during playback.
            // Non-null means audio was switched to another frame mid-window.
            synchronized (state) {
                verdict = state.queued == null
                        ? "Current frame interrupted for selection; no complete frame credited.\n"
                        : "Audio switched within the TX window; mixed frame was not counted as sent.\n";
            }
            report.append(verdict);
            return;
        }
        if (failureReason.get() != null) {
            report.append("QSO state unchanged: aborted TX was not counted as sent.\n");
            rfAdjuster.logStage("workflow-abort",
                    "QSO TX not counted: message='"
                            + prepared.message
                            + "' reason='" + failureReason.get() + "'");
            return;
        }
        // The frame actually keyed may differ from the one passed in; lastRequest holds it when
        // set, and the passed frame is used as the fallback.
        PreparedQso transmittedPrepared = (PreparedQso) state.lastRequest.get();
        if (transmittedPrepared == null) {
            transmittedPrepared = prepared;
        }
        // This first, unlocked check only skips taking the workflow lock when the snapshot already
        // differs. The locked re-check below is the one that decides.
        if (qsoWorkflow.matchesSnapshot(contact)) {
            int radioFlags = ((LaunchGate) qsoContext.secondary).console.getRadioFlags();
            boolean accepted;
            // Re-check under the workflow lock so the reply is only credited against the same snapshot.
            synchronized (qsoWorkflow) {
                accepted = qsoWorkflow.matchesSnapshot(contact)
                        && qsoWorkflow.acceptReply(transmittedPrepared, radioFlags, contact.timestamp);
            }
            if (accepted) {
                completed.set(true);
                return;
            }
        }
        // Reached when the snapshot no longer matches or acceptReply refused; in both cases the
        // frame was on air but the workflow is left as it was.
        session.raiseFlag();
        report.append("QSO state unchanged: transmitted draft was superseded.\n");
        rfAdjuster.logStage("workflow-stale",
                "Completed stale QSO frame left workflow unchanged: transmitted='"
                        + transmittedPrepared.message
                        + "' activeTarget=" + qsoWorkflow.getCallSign());
    }

    /**
     * Returns a status text for the operator. It throws only when the caller must handle the
     * failure itself: a non-cancel interrupt, or a failure that is neither a cancel nor a
     * recoverable deadline miss while still in RX. In both thrown cases requireRetry is called
     * first.
     */
    public final String transmitQso(PreparedQso prepared, TransmitState state,
                                    ReleaseToken operation, SlotWindow slotWindow,
                                    UsbDevice radioDevice,
                                    AudioDeviceInfo transmitter,
                                    RfPowerAdjuster rfAdjuster, QsoContact contact,
                                    long closeoutToken,
                                    long transmitEncodeStartedNanos) throws IOException, InterruptedException {
        // Review record built from the prepared frame's fields. It is always finished with false
        // in the outer finally, after runTransmitWindow may already have finished it with the real
        // result.
        DecodeClassifier review = new DecodeClassifier(qsoContext,
                new TxRequest(prepared.message,
                        prepared.target.mode,
                        prepared.startTime,
                        prepared.target.frequency,
                        prepared.slot,
                        prepared.target.callSign),
                "qso-transmit-not-completed");
        AtomicBoolean completed = new AtomicBoolean();
        Thread worker = Thread.currentThread();
        // Publishing the current thread lets a cancel interrupt blocking waits. If the cancel
        // already happened before this assignment, the thread interrupts itself so the next
        // blocking call still throws.
        state.worker = worker;
        if (state.canceled.get() && worker != null) worker.interrupt();
        try {
            try {
                rfAdjuster.logStage("worker-start", "");
                if (state.canceled.get()) {
                    rfAdjuster.recordFailure(ErrorCodes.codeFor(state.cancelMessage()),
                            state.cancelMessage());
                    return "QSO transmit canceled by operator before its TX window.";
                }
                if (!((LaunchGate) qsoContext.secondary).isRadioConnected()) {
                    rfAdjuster.recordFailure(5, "radio disconnected before TX window");
                    throw new IllegalStateException("Radio disconnected before TX window.");
                }
                // Example with slotMs 15000 and a 2500 ms start offset: slot 30000 and now 32600
                // exceeds 32500, so the permit moves to slot 60000 (two slots on, same parity) and
                // the thread waits until 58000.
                long now = qsoContext.getElapsed();
                // A reply that can no longer begin within the start offset of its slot is judged
                // before the radio is reserved: it waits in receive for the next slot of its
                // parity, and the radio is reserved shortly before that slot.
                if (now > slotWindow.slot + slotWindow.mode.maxStartOffsetMs()) {
                    slotWindow = SchedulerSupport.createTransmitPermit(slotWindow.mode,
                            slotWindow.slot + 2L * slotWindow.mode.slotMs, TimeSlotMode.ROUTINE);
                    scheduler.waitWhile(slotWindow.slot - PRE_PTT_TIMEOUT_MS, new AlwaysTrueSupplier(0));
                }
                rfAdjuster.logStage("radio-reserve-request",
                        "state=".concat(radioState.describe()));
                String sessionId = "QSO " + prepared.target.mode.label
                        + " slot " + DateFormatters.formatLong(prepared.startTime);
                now = qsoContext.getElapsed();
                // Reservation may wait at most until the window deadline, capped at one slot. With
                // deadline 44000 and now 31000 the timeout is 13000 ms; past the deadline it is 0.
                long reserveTimeout = Math.min(slotWindow.mode.slotMs,
                        Math.max(0L, slotWindow.deadline - now));
                // Runs the CAT transmit preparation on the radio transport thread in TRANSMIT mode
                // and blocks for its boolean. False means the radio was not in verified RX, so
                // nothing was keyed.
                boolean reserved = (Boolean) radioState.core.session.transportThread.runAndWait(
                        SessionMode.TRANSMIT,
                        new CatTxPrepareTask(radioState.core.session,
                                sessionId, reserveTimeout));
                if (!reserved) {
                    rfAdjuster.logStage("radio-reserve-rejected",
                            "state=".concat(radioState.describe()));
                    rfAdjuster.recordFailure(5, "radio no longer in verified RX");
                    return "QSO TX deferred: radio is no longer in verified RX.";
                }
                rfAdjuster.logStage("radio-reserved", "state=".concat(radioState.describe()));
                // Checked again because reservation can block long enough for a cancel to arrive
                // in the meantime.
                if (state.isCanceled()) {
                    rfAdjuster.recordFailure(ErrorCodes.codeFor(state.cancelMessage()),
                            state.cancelMessage());
                    return "QSO transmit canceled before preparation.";
                }
                now = qsoContext.getElapsed();
                // A frame begins within the mode's start offset of its slot (the routine window);
                // one that no longer fits there waits for the next slot of its parity.
                FtMode txMode = slotWindow.mode;
                // Uses the later of now and the window's start. If only the start is past the
                // offset, the permit is rebuilt for the same slot; if now itself is past it, the
                // permit is rebuilt two slots later.
                if (Math.max(now, slotWindow.start) > slotWindow.slot + txMode.maxStartOffsetMs()) {
                    slotWindow = SchedulerSupport.createTransmitPermit(txMode, now > slotWindow.slot
                            + txMode.maxStartOffsetMs() ? slotWindow.slot + 2L * txMode.slotMs : slotWindow.slot,
                            TimeSlotMode.ROUTINE);
                }
                // A non-positive slot length means no playable part of the window remains at now,
                // which leads to the missed-before-PTT path below.
                RxSlotInfo txSlot = slotWindow.slotFor(now);
                if (txSlot.slotLength > 0L) {
                    String message = runTransmitWindow(prepared,
                            state, operation, radioDevice, transmitter, txSlot, slotWindow, review,
                            completed, rfAdjuster,
                            contact, transmitEncodeStartedNanos);
                    PairKey queued;
                    // Read under the state lock for the same reason as in recordTransmitOutcome,
                    // since audio-switch callbacks set it.
                    synchronized (state) {
                        queued = state.queued;
                    }
                    // A negative closeout token means this frame is not a final-73 closeout.
                    if (closeoutToken < 0L) {
                        // After an audio switch, the queued frame and contact are the ones posted
                        // as sent, not the originals; a stopped transmission posts no frame.
                        PreparedQso sentPrepared = state.isCanceled() ? null : queued == null ? prepared : queued.first;
                        QsoContact sentContact = queued == null ? contact : queued.second;
                        qsoContext.postTxResult(new TypedSourceKey(sentPrepared, sentContact, completed.get()));
                    }
                    return message;
                }
                // A missed final-73 closeout only returns its retry hint. Other frames also
                // refresh the location, post a status and ask the console for a retry action.
                rfAdjuster.recordFailure(6, "window elapsed before PTT");
                if (closeoutToken >= 0L) {
                    return "Final 73 missed its transmit window; select Send 73 to retry.";
                }
                qsoContext.refreshLocation(prepared);
                qsoContext.notifyStatus(operation, "QSO TX window missed before PTT");
                rfAdjuster.logStage("deferred-before-ptt",
                        "QSO TX full-frame guard: message='" + prepared.message
                                + "' slot=" + prepared.slot
                                + " action=auto-deferred-before-PTT");
                ((LaunchGate) qsoContext.secondary).console.postRadio(
                        new UnitAction(qsoContext,
                                2));
                return "Transmit window missed before PTT; retry requested for the current contact.";
            } catch (InterruptedException interrupted) {
                // A cancel turns the interrupt into a returned message. Any other interrupt forces
                // an operator retry and is rethrown, so the caller sees the interruption.
                boolean canceled = state.isCanceled();
                rfAdjuster.logFailure(state.cancelMessage(), interrupted, canceled);
                if (!state.isCanceled()) {
                    session.requireRetry("QSO TX interrupted; operator retry required");
                    throw interrupted;
                }
                rfAdjuster.recordFailure(ErrorCodes.codeFor(state.cancelMessage()),
                        state.cancelMessage());
                return "QSO transmit canceled: " + state.cancelMessage() + ".";
            } catch (Exception | LinkageError failure) {
                rfAdjuster.logStage("failed", failure.toString());
                // A failure counts as a plain cancel only when the state was canceled by the
                // operator, not by a failure, and classifyFailure returns 1. Every other case
                // records code 6 for a deadline miss or 7 otherwise.
                if (!state.isCanceled() || state.isCanceledByFailure()
                        || RfPowerAdjuster.classifyFailure(failure, true) != 1) {
                    rfAdjuster.recordFailure(ChainedIOException.isDeadlineMiss(failure) ? 6 : 7,
                            failure.toString());
                    if (ChainedIOException.isDeadlineMiss(failure)) {
                        qsoContext.notifyStatus(operation, "QSO TX missed before keying");
                    }
                    // The only failure that is swallowed is a deadline miss while not canceled and
                    // with the radio still in RX. Everything else is rethrown after requiring an
                    // operator retry.
                    if (!ChainedIOException.isDeadlineMiss(failure)
                            || state.isCanceled() || radioState.getMode() != ConnectionState.RX) {
                        session.requireRetry("QSO TX failed; operator retry required");
                        throw failure;
                    }
                    if (closeoutToken >= 0L) {
                        return "Final 73 missed its transmit window; select Send 73 to retry.";
                    }
                    qsoContext.refreshLocation(prepared);
                    return "QSO transmit window missed; retry requested for the current contact.";
                }
                rfAdjuster.recordFailure(ErrorCodes.codeFor(state.cancelMessage()),
                        state.cancelMessage());
                return "QSO transmit canceled before PTT: " + state.cancelMessage() + ".";
            }
        } finally {
            // Detaches this thread from the state first, so cancel handling after this point no
            // longer targets it, then logs the final completed and canceled flags.
            state.clearWorker();
            rfAdjuster.logStage("finished",
                    "completed=" + completed.get() + " canceled="
                            + state.isCanceled());
            // The nested finally ensures finish runs even if status, review or closeout cleanup
            // throws.
            try {
                qsoContext.notifyStatus(operation, "QSO TX outer cleanup");
                review.finish(false);
                // Closeout bookkeeping runs only for a final-73 frame (token ≥ 0), and only when
                // the workflow confirms this token's closeout finished.
                if (closeoutToken >= 0L && qsoWorkflow.finishCloseout(closeoutToken)) {
                    session.clearCloseout();
                    qsoContext.postInfo(completed.get()
                            ? "Final 73 sent; existing log retained."
                            : "Final 73 was not sent. Select Send 73 to try again.");
                }
                qsoContext.publish(session.statusFor(state));
            } finally {
                // Receives the completed flag even when the status, review or closeout steps above
                // threw.
                rfAdjuster.finish(completed.get());
            }
        }
    }

    /**
     * Ends the PTT hold: clears the hold flag, posts console action 3, reports cleanup status and
     * refreshes the operating panels. It is called from runTransmitWindow's finally.
     */
    public final void releaseTransmit(ReleaseToken operation) {
        session.holdingForPtt = false;
        ((LaunchGate) qsoContext.secondary).console.postRadio(
                new UnitAction(qsoContext,
                        3));
        qsoContext.notifyStatus(operation, "QSO TX cleanup");
        ((LaunchGate) qsoContext.secondary).console.refreshOperatingPanels();
    }

    public final String runTransmitWindow(PreparedQso prepared, TransmitState state,
                                          ReleaseToken operation,
                                          UsbDevice radioDevice,
                                          AudioDeviceInfo transmitter,
                                          RxSlotInfo txSlot,
                                          SlotWindow slotWindow,
                                          DecodeClassifier review,
                                          AtomicBoolean completed,
                                          RfPowerAdjuster rfAdjuster,
                                          QsoContact contact,
                                          long transmitEncodeStartedNanos) throws IOException, InterruptedException {
        // report collects route, configuration and playback lines for the returned text. outcome
        // holds the first reason the frame must not be credited, and the lookup reference is
        // filled by playback callbacks.
        StringBuilder report = new StringBuilder();
        AtomicReference<String> outcome = new AtomicReference<>();
        AtomicReference<LookupWorker> automatedLookup = new AtomicReference<>();
        try {
            rfAdjuster.logStage("waveform-wait", "");
            short[] samples;
            try {
                // Waits only for the time left until the window deadline. Example: deadline 44000
                // and now 43500 gives 500 ms, while a passed deadline gives 0, which only succeeds
                // if the waveform is already done.
                samples = (short[]) ((CompletableFuture<?>) prepared.waveform.target)
                        .get(Math.max(0L, slotWindow.deadline - qsoContext.getElapsed()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeout) {
                // A late waveform becomes a ChainedIOException, while a failed preparation is
                // rethrown with its original cause so transmitQso can classify it.
                throw new ChainedIOException("QSO waveform was not ready before the PTT deadline");
            } catch (ExecutionException failure) {
                throw new IllegalStateException("QSO waveform preparation failed", failure.getCause());
            }
            rfAdjuster.logStage("waveform-ready", "samples=" + samples.length);
            rfAdjuster.logStage("configure-request", "");
            LaunchGate gate = (LaunchGate) qsoContext.secondary;
            report.append((String) gate.console.activity.services.audioDevices.configureAudioDevice(
                    radioDevice,
                    new MultiCallback((ClockHost) gate.console.activity.controllers.clockHost,
                            radioDevice, rfAdjuster, 4)));
            report.append("\n");
            rfAdjuster.logStage("configured", "");
            // Holds until PRE_PTT_TIMEOUT_MS before the slot start, after configuration, so the
            // audio-prepare steps run just ahead of keying.
            scheduler.waitWhile(txSlot.startTime - PRE_PTT_TIMEOUT_MS,
                    new AlwaysTrueSupplier(0));
            rfAdjuster.logStage("audio-prepare", "");
            report.append(((LaunchGate) qsoContext.secondary).audioRouteSummary());
            report.append("\n");
            report.append(((LaunchGate) qsoContext.secondary).describeRadioConfig(prepared.target.mode, txSlot));
            report.append("\n");
            try {
                // Plays the samples in the slot while the callbacks watch for audio switches,
                // cancels, lookups and route changes. The returned builder carries two report
                // strings and the PlaybackResult in its settings field.
                ExchangeBuilder result = transceiver.captureReceiveAudio(transmitter, samples, slotWindow, txSlot,
                        new AudioCallback(this,
                                radioDevice, operation, slotWindow, prepared, state, automatedLookup,
                                transmitEncodeStartedNanos),
                        new StateTask(12, state),
                        new BackgroundTask(this, state, automatedLookup,
                                review, 1),
                        new RadioSessionTask(this,
                                state, review, rfAdjuster, prepared),
                        new RuntimeServiceHub(11, this,
                                prepared, false),
                        new RadioTask(14, state, automatedLookup),
                        new BackgroundTask(this, radioDevice,
                                prepared, rfAdjuster, 2),
                        rfAdjuster);
                PlaybackResult audioResult =
                        (PlaybackResult) result.settings;
                report.append((String) result.session).append("\n");
                report.append((String) result.cache).append("\n");
                report.append(audioResult.summary()).append("\n");
                // Priority of reasons: a cancel first, then no signal at all, then a short frame.
                // Each branch only writes when outcome is still empty, so a reason already set by
                // a callback wins.
                if (state.canceled.get()) {
                    String cancelMessage = state.cancelMessage();
                    // Set-if-absent: a failed compareAndSet stops as soon as some reason is
                    // present. The cancel failure is recorded only when this cancel message is the
                    // one stored.
                    do {
                        if (outcome.compareAndSet(null, cancelMessage)) {
                            rfAdjuster.recordFailure(ErrorCodes.codeFor(cancelMessage),
                                    cancelMessage);
                            break;
                        }
                        Object currentObject = outcome.get();
                        if (currentObject != null) {
                            break;
                        }
                    } while (true);
                } else if (audioResult.signalFrames == 0) {
                    do {
                        if (outcome.compareAndSet(null,
                                "authorized signal-start deadline elapsed")) {
                            break;
                        }
                        Object currentObject = outcome.get();
                        if (currentObject != null) {
                            break;
                        }
                    } while (true);
                } else if (audioResult.signalFrames < (prepared.target.mode.frameMs()
                        - prepared.target.mode.maxStartOffsetMs()) * Runtimes.SAMPLE_RATE / 1000L) {
                    // A frame may begin at most its start offset late: less of it on the air is
                    // no transmission.
                    outcome.compareAndSet(null, "TX audio cut short");
                }
                // Checked apart from the chain above, so a route change is still recorded when the
                // frame was otherwise full, unless a reason already exists.
                if (!audioResult.routeStable) {
                    String routeError = "TX audio route changed: " + audioResult.routeName;
                    do {
                        if (outcome.compareAndSet(null, routeError)) {
                            break;
                        }
                        Object currentObject = outcome.get();
                        if (currentObject != null) {
                            break;
                        }
                    } while (true);
                }
            } catch (Throwable failure) {
                // On a playback failure the lookup state and watchdog reason still go into report
                // before rethrowing. report is not returned on that path, and the finally still
                // releases the transmit.
                LookupWorker monitor = automatedLookup.get();
                ((LaunchGate) qsoContext.secondary).appendLookupState(monitor, report);
                if (monitor != null && monitor.getResultText() != null) {
                    String lookupMessage = monitor.getResultText();
                    do {
                        if (outcome.compareAndSet(null, lookupMessage)) {
                            break;
                        }
                        Object currentObject = outcome.get();
                        if (currentObject != null) {
                            break;
                        }
                    } while (true);
                }
                String watchdogMessage = outcome.get();
                // The watchdog line is left out when the stored reason is exactly the lookup
                // worker's own result text.
                if (watchdogMessage != null && (monitor == null
                        || !outcome.get().equals(monitor.getResultText()))) {
                    report.append("TX watchdog: ").append(outcome.get()).append("\n");
                }
                throw failure;
            }
            // Same lookup merging as in the failure path, done here for a playback that returned
            // normally.
            LookupWorker monitor = automatedLookup.get();
            ((LaunchGate) qsoContext.secondary).appendLookupState(monitor, report);
            if (monitor != null && monitor.getResultText() != null) {
                String lookupMessage = monitor.getResultText();
                do {
                    if (outcome.compareAndSet(null, lookupMessage)) {
                        break;
                    }
                    Object currentObject = outcome.get();
                    if (currentObject != null) {
                        break;
                    }
                } while (true);
            }
            String watchdogMessage = outcome.get();
            if (watchdogMessage != null && (monitor == null
                    || !outcome.get().equals(monitor.getResultText()))) {
                report.append("TX watchdog: ").append(outcome.get()).append("\n");
            }
            // A frame counts as completed for review only with no outcome reason and no operator
            // pause. recordTransmitOutcome then decides separately whether the workflow credits
            // it.
            boolean frameCompleted;
            if (outcome.get() != null) {
                frameCompleted = false;
            } else {
                boolean paused;
                synchronized (state) {
                    paused = state.paused;
                }
                frameCompleted = !paused;
            }
            review.finish(frameCompleted);
            recordTransmitOutcome(prepared, state, outcome, completed, report,
                    contact, rfAdjuster);
        } finally {
            // The PTT hold and radio state are released on every path, including a late or failed
            // waveform and failures thrown from configuration or capture.
            releaseTransmit(operation);
        }
        // The spot is started only after the PTT hold has been released and only when the workflow
        // accepted the frame.
        if (completed.get()) {
            ((LaunchGate) qsoContext.secondary).console.startPotaSpot();
        }
        return report.toString();
    }
}
