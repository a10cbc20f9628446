/*
 * Runs one automatic CQ cycle. It first checks that the certified decode slot still holds, then
 * clears the transmit coordinator. It reserves a lease and a radio reservation for the computed
 * slot, encodes the message to PCM and hands it to the transmit context. Each path ends in an
 * Outcome whose text is shown as status and whose code 1 alone counts the cycle. While the
 * coordinator's worker runs and fewer than totalCycles calls are counted, the caller is then held:
 * until the reply window's decodes should be ready when a new transmission was logged, otherwise
 * for a fallback delay.
 */
package unnamed;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import app.belleto.app.MainPanelController;
import app.belleto.app.Encoder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class CqCycleRunner {
    public final AutoCqController session;
    public final String message;
    /**
     * Upper bound on counted calls; once completedCount reaches it, runCycle returns with no
     * hold-off, and it also appears in the begin and complete log lines.
     */
    public final int totalCycles;
    /**
     * Not used for timing here; it is passed unchanged into each hold-off record opened through
     * session.waits.
     */
    public final long cycleStart;

    public final UsbDevice usbDevice;

    public final AudioDeviceInfo audioDevice;

    public final FtMode txWindow;

    public final OperatorId txMessage;

    // firstCycle is accepted but not stored.
    public CqCycleRunner(AutoCqController session, UsbDevice usbDevice, AudioDeviceInfo audioDevice, FtMode txWindow, OperatorId txMessage, String message, int firstCycle, int totalCycles, long cycleStart) {
        this.session = session;
        this.usbDevice = usbDevice;
        this.audioDevice = audioDevice;
        this.txWindow = txWindow;
        this.txMessage = txMessage;
        this.message = message;
        this.totalCycles = totalCycles;
        this.cycleStart = cycleStart;
    }

    /**
     * cycle is used only in log lines and completedCount is the count before this cycle; the
     * return is true only for outcome code 1, and failures other than an absorbed deadline miss
     * escape after the cleanup in the finally blocks.
     */
    public final boolean runCycle(int cycle, int completedCount) throws IOException, InterruptedException {
        AutoCqController session = this.session;
        UsbDevice usbDevice = this.usbDevice;
        AudioDeviceInfo audioDevice = this.audioDevice;
        FtMode txWindow = this.txWindow;
        OperatorId txMessage = this.txMessage;
        String message = this.message;
        int totalCycles = this.totalCycles;
        long cycleStart = this.cycleStart;
        // Read before any transmit work so both hold-off records name the coordinator tick this
        // cycle started from.
        long tickBeforeTransmit = session.coordinator.lastTick;
        // A call set on callOverride wins over the constructor's call for the slot check, the
        // generation and the transmission itself.
        OperatorId effectiveCall = session.callOverride.call != null ? session.callOverride.call : txMessage;
        long started = Clock.nowMs();
        session.controller.log(CodeUtils.buildWithInts(cycle, totalCycles, "CQ cycle ", "/", " begin: autoEnabled=").append(session.coordinator.worker.running).append(" radioRuntime='").append(session.radioSession.describe()).append("'").toString());
        // The last transmitted window before this cycle; a larger value afterwards means a new
        // transmission was logged and selects the reply-window hold-off rather than the fallback
        // delay.
        long outcome = session.history.lastTransmittedWindow();
        final int txOffset = ((MainPanelController) session.controller.activity.ui.panel).getTxOffset();
        Outcome requestedOutcome;
        OperatorPanel tx = ((MainActivityBridge) ((OperatorPanelHost) session.controller.activity.ui.host).holder).activity.actionContext;
        // The CQ transmit context's bridge, and the app clock its slots are timed by.
        CqTransmitBridge txBridge = (CqTransmitBridge) tx.txSession;
        // The decode slot this cycle is certified for; the transmit checks it again before audio.
        CacheKey3 rxPartner = txBridge.host.bridge.activity.runtime.decodeState.slotStart;
        // The transmit path runs only while the certified slot still holds. A changed slot just
        // reports a re-arm status and keys nothing.
        boolean coordinatorOccupied = tx.isSlotChanged(effectiveCall, rxPartner);
        if (!coordinatorOccupied) {
            TxCoordinator txCoordinator = session.coordinator;
            long tick = 0;
            synchronized (txCoordinator) {
                tick = txCoordinator.sequence;
            }
            long tickAtRequest = tick;
            long tickBeforeCoordinatorStart = txCoordinator.lastTick;
            // tryClear(false) must succeed before any lease is taken; a false result gives outcome
            // code 4 and no lease, radio or audio work.
            boolean coordinatorStarted = txCoordinator.tryClear(false);
            if (!coordinatorStarted) {
                requestedOutcome = new Outcome(4, 10, "TX skipped: operator action is required before automatic TX.");
            } else {
                AtomicBoolean completed = new AtomicBoolean();
                RadioPort port = (RadioPort) tx.port;
                final long nowMs = txBridge.currentTime();
                // The generation, derived from window, call and the bridge clock, labels the close
                // guard request, the radio reservation, the attempt log and, on success, the reply
                // window.
                long generation = BelletoUtils.transmitGeneration(txWindow, effectiveCall, nowMs);
                // This guard is finished in the outer finally below with the completed flag,
                // whichever way the reservation block ends.
                Clock2Stub closeGuard = new Clock2Stub(new LocalCacheStore(4, tx), new TxRequest(message, txWindow, generation, txOffset, effectiveCall, ""), "cq-transmit-not-completed");
                final SlotWindow slot = SchedulerSupport.createTransmitPermit(txWindow, generation, TimeSlotMode.ROUTINE);
                // The lease covers slot.start to slot.end for AUTO_CQ; null means another owner
                // holds the transmitter, which is logged and reported as code 2.
                ReleaseToken token = txCoordinator.reserve(Owner2.AUTO_CQ, slot.start, slot.end);
                if (token == null) {
                    session.controller.log("Auto CQ TX lease rejected: owner=" + txCoordinator.currentReservationLabel() + " message='" + message + "'");
                    requestedOutcome = new Outcome(2, 10, "TX skipped: " + txCoordinator.currentReservationLabel() + " already controls the transmitter.");
                } else {
                    Opportunity opp = new Opportunity(nowMs, Owner2.AUTO_CQ, txWindow, slot.start, slot.end, "");
                    // Recording the lease is best effort and must not stop the transmit.
                    try {
                        txCoordinator.stats.add(opp, txBridge.currentTime(), TxOutcome.PREPARING, false);
                        // Nested so a recordLease failure is dropped on its own, while a failure
                        // in stats.add also skips recordLease.
                        try {
                            txCoordinator.limiter.recordLease(Owner2.AUTO_CQ, slot, token);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                    RadioQuery radioQuery = new RadioQuery(4, port);
                    // Stage events, aborts and the failure record for this attempt all go through
                    // ptt, named by the lease id; the handler below reads its lastStage.
                    final PtTiming ptt = new PtTiming(
                        token,
                        slot,
                        new RadioCallback(1, port),
                        new IndexedAction(1),
                        radioQuery,
                        "cq-lease-" + token.id,
                        new LeaseCallback(tx, opp, token, 2),
                        new PttHooks(radioQuery, new RadioHook(7, port), new CounterAction(0, (AtomicLong) tx.startedCount), new CounterAction(0, (AtomicLong) tx.finishedCount))
                    );
                    ptt.event("radio-reserve-request", "offset=" + txOffset + " message='" + message + "'");
                    try {
                        try {
                            // A refused radio reservation aborts with code 5 and defers as code 2
                            // before any audio is encoded.
                            if (!((RadioSession) tx.metrics).reserve("CQ " + txWindow.label + " slot " + DateFormatters.formatLong(generation), slot)) {
                                ptt.abort(5, "radio no longer in verified RX");
                                requestedOutcome = new Outcome(2, 10, "TX deferred: radio was no longer in verified RX.");
                            } else {
                        ptt.event("radio-reserved", "");
                        // Encoding runs after the radio is reserved, so its time counts against
                        // the slot, which is checked again below before PTT.
                        AudioChunk frameSet = ((Encoder) tx.detail).generatePcm(message, txWindow, txOffset);
                        short[] encodedSamples = frameSet.samples;
                        ptt.event("encoded", "encodeMs=" + frameSet.timestamp + " cache=" + frameSet.clipped);
                        if (((RadioSession) tx.metrics).isConnected()) {
                            RxSlotInfo readyPlan = slot.slotFor(txBridge.currentTime());
                            // A slot length of zero or less at the current time means the window
                            // closed during reservation and encoding, so the lease is released and
                            // the coordinator's transmit stopped before reporting code 2.
                            if (readyPlan.slotLength <= 0L) {
                                ptt.abort(6, "window elapsed before PTT");
                                releaseLease(tx, token, "CQ TX window elapsed before PTT");
                                txCoordinator.stopTransmit("CQ TX window elapsed before PTT", false);
                                requestedOutcome = new Outcome(2, 10, "TX skipped: transmit window already elapsed.");
                            } else {
                                // The CQ transmission runs through the CQ TX context's transmitCq, with its
                                // own attempt log for the lease (stages between the latest start and the
                                // slot's end) and the settings of this cycle's mode and offset.
                                RfPowerAdjuster attempt = new RfPowerAdjuster(token,
                                        new TxAttempt(txWindow, generation, slot.latest, slot.deadline),
                                        txBridge::currentTime, Clock::elapsedMillis, null, "cq-lease-" + token.id,
                                        null, () -> releaseLease(tx, token, "CQ TX attempt finished"));
                                // The certified decode slot is passed again with the lease,
                                // encoded samples and deadline; the returned code alone decides
                                // whether this cycle counts.
                                requestedOutcome = tx.transmitCq(usbDevice, audioDevice, cqSettings(txBridge, txWindow, txOffset), message, txOffset, effectiveCall, generation, token, frameSet, encodedSamples, readyPlan, slot, new AudioWriteTracker(), completed, attempt, slot.deadline, rxPartner);
                                if (requestedOutcome.code == 1) {
                                    // The window after the slot sent is the reply window: its
                                    // decodes are reserved for answering our CQ
                                    // (ReceiveHostAdapter.enqueueDecode).
                                    RadioCommandState replyWindow = session.controller.activity.reservation;
                                    // Window and generation are written under the reservation's
                                    // lock, so a reader holding the same lock sees both from the
                                    // same cycle.
                                    synchronized (replyWindow) {
                                        replyWindow.value = txWindow;
                                        replyWindow.timestamp = generation;
                                    }
                                }
                            }
                        } else {
                            ptt.abort(5, "radio disconnected before TX window");
                            // The throw is caught by the handler just below, so a disconnected
                            // radio goes through the same failure classification and cleanup as
                            // other errors.
                            throw new IllegalStateException("Radio disconnected before TX window.");
                        }
                            }
                        } catch (Exception | LinkageError cause) {
                            String lastStage;
                            // Read under ptt's lock, matching how the stage is guarded elsewhere
                            // on ptt.
                            synchronized (ptt) {
                                lastStage = (String) ptt.lastStage;
                            }
                            // A deadline miss maps to 6; a cause classified as 1 (given whether
                            // the worker has stopped) takes the code for the worker's stop reason;
                            // anything else is 8, raised to 7 when it is not an interruption and
                            // either the radio is not DISCONNECTED or the last stage was
                            // radio-reserved, e.g. an IOException after radio-reserved on a
                            // disconnected radio gives 7.
                            int failureCode;
                            if (ChainedIOException.isDeadlineMiss(cause)) {
                                failureCode = 6;
                            } else if (PtTiming.classify(cause, !txCoordinator.worker.running) == 1) {
                                failureCode = ErrorCodes.codeFor(txCoordinator.worker.stopReason);
                            } else {
                                failureCode = 8;
                                if (!(cause instanceof InterruptedException)
                                        && (((RadioSession) tx.metrics).getMode() != ConnectionState.DISCONNECTED
                                        || "radio-reserved".equals(lastStage))) {
                                    failureCode = 7;
                                }
                            }
                            // The abort text is the worker's stop reason for a cause classified as
                            // 1, otherwise the exception's own text.
                            ptt.abort(failureCode, PtTiming.classify(cause, !txCoordinator.worker.running) == 1 ? txCoordinator.worker.stopReason : cause.toString());
                            ptt.recordFailure(txCoordinator.worker.stopReason, cause, !txCoordinator.worker.running);
                            if (ChainedIOException.isDeadlineMiss(cause)) {
                                releaseLease(tx, token, "CQ TX missed before keying");
                            }
                            // Only a deadline miss while the worker runs and the radio is back in
                            // RX is absorbed as code 2 so the next slot can be armed; every other
                            // failure is rethrown after the finally cleanup.
                            if (!ChainedIOException.isDeadlineMiss(cause) || !txCoordinator.worker.running || (((RadioSession) tx.metrics).getMode() != ConnectionState.RX)) throw cause;
                            requestedOutcome = new Outcome(2, 10, "CQ window missed; next matching slot will be armed.");
                        }
                    } finally {
                        // Runs on every exit from the reservation block; the nested finally makes
                        // ptt.finish run even if finishing the close guard or releasing the lease
                        // throws.
                        ptt.event("finished", "completed=" + completed.get() + " running=" + txCoordinator.worker.running + " stopReason=" + txCoordinator.worker.stopReason);
                        try {
                            closeGuard.finish(completed.get());
                            releaseLease(tx, token, "CQ TX outer cleanup");
                        } finally {
                            ptt.finish(completed.get());
                        }
                    }
                }
            }
        } else {
            requestedOutcome = Outcome.ofText("CQ re-armed for the selected transmit window.");
        }
        ((StatusPresenter) session.controller.activity.ui.status).showStatus(requestedOutcome.text);
        // completedCount is a local copy, so the increment reaches the log and the hold-off check
        // but not the caller.
        boolean scheduledOnce = requestedOutcome.code == 1;
        completedCount += scheduledOnce ? 1 : 0;
        session.controller.log(CodeUtils.buildWithInts(cycle, totalCycles, "CQ cycle ", "/", " complete: counted=").append(scheduledOnce).append(" completedCount=").append(completedCount).append(" elapsed=").append(Clock.nowMs() - started).append("ms").toString());
        // No hold-off once the worker has stopped or the target count is reached.
        if (session.coordinator.worker.running && completedCount < totalCycles) {
            long transmittedWindow = session.history.lastTransmittedWindow();
            // Example: transmittedWindow 60000, periodMs 15000 and decodeDelayMs 2000 give
            // decodeDone 2000 + 75000 = 77000 and responseDecodeReady 77250; the decode delay is
            // capped at one period, and a negative window yields -1.
            if (transmittedWindow > outcome) {
                long responseDecodeReady;
                if (transmittedWindow < 0L) {
                    responseDecodeReady = -1L;
                } else {
                    long periodMs = txWindow.periodMs;
                    long decodeDone = Math.min(periodMs, txWindow.decodeDelayMs) + (transmittedWindow + periodMs);
                    responseDecodeReady = Math.max(0L, 250L) + decodeDone;
                }
                session.controller.log("CQ next-call holdoff: transmittedWindow=" + DateFormatters.formatLong(transmittedWindow) + " responseDecodeReady=" + DateFormatters.formatLong(responseDecodeReady) + " wait=" + Math.max(0L, responseDecodeReady - ((StatusPresenter) session.controller.activity.ui.status).nowMs()) + "ms");
                TxCoordinator coordinator = session.coordinator;
                // The coordinator job is posted before the wait and again in finally, and the wait
                // record is ended only if it is still the current one.
                QsoCompletionController.post(new JobRunnable(coordinator, 0));
                long holdoffId = session.waits.begin(CallerPhase.RESPONSE_DECODE_WAIT, cycleStart, tickBeforeTransmit, responseDecodeReady, "");
                try {
                    session.scheduler.waitUntil(responseDecodeReady, new NoOpRunnable());
                } catch (InterruptedException ex) {
                    // An interrupt is rethrown unless this cycle counted and the worker has
                    // stopped; then the interrupt flag is restored and the cycle still returns
                    // true.
                    if (!scheduledOnce || session.coordinator.worker.running) throw ex;
                    Thread.currentThread().interrupt();
                } finally {
                    QsoCompletionController.post(new JobRunnable(coordinator, 0));
                    session.waits.endIfCurrent(holdoffId);
                }
            } else if (requestedOutcome.code != 3) {
                long delay = Math.max(250L, txWindow.periodMs / 2L);
                TxCoordinator coordinator = session.coordinator;
                QsoCompletionController.post(new JobRunnable(coordinator, 0));
                long holdoffId = session.waits.begin(CallerPhase.FALLBACK_DELAY_WAIT, cycleStart, tickBeforeTransmit, ((StatusPresenter) session.controller.activity.ui.status).nowMs() + delay, "");
                try {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                        if (!scheduledOnce || session.coordinator.worker.running) throw ex;
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    QsoCompletionController.post(new JobRunnable(coordinator, 0));
                    session.waits.endIfCurrent(holdoffId);
                }
            }
        }
        return scheduledOnce;
    }

    /**
     * Gives the CQ lease back through the transmit context's radio controller, which also returns
     * a radio that is only reserved to RX; the reason goes to the log once the lease was held.
     */
    /**
     * The station settings a CQ transmission runs under, as the saved preferences hold them (the
     * same keys and defaults as a restored configuration), with this cycle's mode and offset.
     */
    private static ModeSettings cqSettings(CqTransmitBridge txBridge, FtMode mode, int txOffset) {
        // Keys missing from the preferences fall back to empty callsign, grid and jurisdiction, a
        // locked offset, and the literal watchdog and retry defaults.
        SharedPreferences preferences = txBridge.host.bridge.activity.preferences;
        return new ModeSettings(preferences.getString("callsign", ""), preferences.getString("grid", ""),
                preferences.getString("operating_jurisdiction", ""), mode, txOffset,
                preferences.getBoolean("tx_offset_locked", true), preferences.getInt("cq_watchdog", 20),
                preferences.getInt("message_retry", 7));
    }

    /**
     * runCycle calls this from several paths (elapsed window, deadline miss, attempt finish, outer
     * cleanup), so one token can be handed back more than once; only a true result from the
     * controller is logged.
     */
    private void releaseLease(OperatorPanel tx, ReleaseToken token, String reason) {
        if (((RadioOperatingController) tx.controller).releaseLease(token)) {
            session.controller.log(reason + ": lease=" + token.id + " released");
        }
    }
}
