/*
 * Runs a continuous receive worker that, on each call to runCapture, checks radio readiness, audio
 * permission and whether transmit holds the audio path. It then either feeds fixed-size audio
 * blocks to a CW decoder or captures one clock-aligned slot window in early, primary and late
 * stages and queues each for decoding. Transmit reservations held by TxCoordinator decide whether
 * a slot window counts as post-transmit, is skipped, or has its reservation released. The running
 * flag and worker thread are shared with stop, which clears the flag, interrupts the thread and
 * stops capture; waitForWindow watches both. Status text goes to the host UI and messages go to
 * the radio log, and both swallow runtime and linkage failures so reporting cannot end a pass.
 */
package unnamed;

import android.media.AudioDeviceInfo;

import app.belleto.app.Decoder;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Holds the collaborators of one receive worker; they are set once in the constructor, and
 * afterwards only running, worker and currentSlot change.
 */
public final class ReceiveLoop implements AutoCloseable {
    public final RadioOperatingController state;
    public final RigPoller capture;
    public final LocalCacheStore slots;
    public final TxCoordinator txWindows;
    public final TypedLongSupplier clock;
    public final ReceiveHostAdapter controller;
    public final ReceiveWindowHistory log;
    /**
     * Cleared by stop and by a failed start; waitForWindow returns false as soon as it reads
     * false. Volatile so the worker thread sees a stop made on another thread.
     */
    public volatile boolean running;
    /**
     * The thread that stop interrupts; null until startWorker runs and again after a failed start.
     */
    public volatile Thread worker;
    /**
     * Mode of the latest slot-path pass; logSkip records nothing while it is null, that is, before
     * the first slot pass.
     */
    public FtMode currentSlot;

    /**
     * Stores the collaborators; hostState supplies the audio monitor, the rig mode and direction
     * sources and the CW receiver that the CW path reads.
     */
    public ReceiveLoop(RigPoller captureConn, LocalCacheStore slotModel, TxCoordinator txGate,
                       TypedLongSupplier clockSource, ClockSupplier progressReporter,
                       ReceiveHostAdapter controller, ReceiveWindowHistory log,
                       RadioOperatingController hostState) {
        this.state = hostState;
        this.capture = captureConn;
        this.slots = slotModel;
        this.txWindows = txGate;
        this.clock = clockSource;
        this.controller = controller;
        this.log = log;
    }

    /**
     * Interrupting the worker makes a sleeping or waiting pass end with InterruptedException. A
     * failure inside stopCapture is only logged, so stop always completes.
     */
    public final synchronized void stop() {
        running = false;
        Thread thread = worker;
        if (thread != null) thread.interrupt();
        try {
            capture.stopCapture();
        } catch (RuntimeException | LinkageError ignored) {
            logRadio("continuous-rx stop cleanup failed: " + describe(ignored));
        }
    }

    @Override
    public final void close() { stop(); }

    public final void startWorker() {
        // worker is published before start, so a stop that arrives while the thread is starting
        // can still interrupt it.
        Thread thread = new Thread(new DispatchRunnable4(24, this), "continuous-rx");
        worker = thread;
        try {
            thread.start();
        } catch (RuntimeException | LinkageError failure) {
            worker = null;
            running = false;
            fail("continuous-rx could not start", failure);
        }
    }

    /**
     * Performs a single pass and returns. Not-ready states sleep 1 s, or 100 ms while transmit
     * holds the audio, before returning, so repeated passes do not spin.
     */
    public final void runCapture() throws InterruptedException, IOException {
        FrequencyChanger tuner = controller.activity.tuneController;
        // The CW flag is read once per pass and selects both the readiness rule and the capture
        // path below.
        boolean cwReceive = tuner != null && tuner.modeState.cwReceiveActive;
        boolean radioReady;
        if (cwReceive) {
            // CW receive needs verified receive audio and the rig in RX on USB-D.
            AudioStatus audio = ((AudioMonitor) ((MonitorHolder) state.monitorHolder).monitor).status();
            RadioStatus2 rigMode = ((RigStateSource) state.modeSource).rig;
            // RX is an explicit "not transmitting" reading; the mode must be read without error.
            radioReady = audio.present && audio.routed && audio.verified
                    && Boolean.FALSE.equals(((RigStateSource) state.directionSource).rig.transmitting)
                    && rigMode != null && rigMode.hasNoError() && "USB-D".equals(rigMode.getDetailText());
        } else {
            // The radio is ready for capture only in verified receive, the rule setFrequency enforces.
            radioReady = controller.activity.radioSession.getMode() == ConnectionState.RX;
        }
        if (!radioReady) {
            if (!cwReceive) logSkip("not captured: radio unavailable");
            // CW receive keeps a capture that is running: its audio is verified by the frames it
            // records.
            if (!cwReceive) capture.stopCapture();
            postStatus(cwReceive
                    ? "CW RX: waiting for verified receive audio and USB-D state"
                    : controller.activity.radioSession.describe());
            Thread.sleep(1_000L);
            return;
        }
        // Permission is checked after readiness, so the radio status message takes precedence when
        // both are missing.
        if (!((ActivityBinding) controller.activity.services.host).hasAudioPermission()) {
            if (!cwReceive) logSkip("not captured: audio permission unavailable");
            postStatus("RX: waiting for audio permission");
            Thread.sleep(1_000L);
            return;
        }
        boolean localTransmitOwnsAudio;
        // The suspend flag is read under the capture object's monitor, the same lock used
        // elsewhere here for its route generation.
        synchronized (capture) {
            localTransmitOwnsAudio = capture.suspendedForTransmit;
        }
        if (localTransmitOwnsAudio) {
            if (!cwReceive) logSkip("not captured: audio path suspended for transmit");
            postStatus("RX: USB capture released for TX");
            Thread.sleep(100L);
            return;
        }
        if (cwReceive) {
            // A local transmit stops CW capture. The 100 ms wait that follows returns early if the
            // loop stops and throws if the thread is interrupted.
            if (controller.activity.transmitActive) {
                capture.stopCapture();
                postStatus("CW RX: paused while transmitting");
                waitForWindow(100L);
                return;
            }
            RadioOperatingController radioState = state;
            ContextBridge cwContext = controller.captureContext();
            CwReceiver cw = (CwReceiver) radioState.cwReceiver;
            AudioDeviceInfo device = cwContext.audioDevice;
            // When the CW receiver is inactive, the pass returns without reading audio.
            if (cw.active) {
                long sessionId = cw.sessionId;
                // A new CW session restarts block continuity.
                if (cw.boundSessionId != sessionId) {
                    cw.boundSessionId = sessionId;
                    cw.streamGeneration = -1L;
                    cw.nextReadAt = -1L;
                    cw.samplesRead = 0L;
                    cw.sequence += 1L;
                }
                RigPoller source = cw.source.capture;
                // openCapture is called for every block; the generation read afterwards shows
                // whether the route changed since the previous block.
                source.openCapture(device);
                long generation;
                synchronized (source) {
                    generation = source.routeGeneration;
                }
                // A new capture route restarts block timing.
                if (generation != cw.streamGeneration) {
                    cw.streamGeneration = generation;
                    cw.nextReadAt = cw.clock.getAsLong();
                    cw.samplesRead = 0L;
                    cw.sequence += 1L;
                }
                // Each successful read advances nextReadAt by 100, so consecutive reads request
                // adjoining spans. samplesRead keeps the running total that becomes the next
                // block's starting offset.
                long readAt = cw.nextReadAt;
                AudioBlock block;
                try {
                    block = cw.source.capture.readBlock(device, readAt, 100L, 2500L);
                } catch (Exception | LinkageError failure) {
                    // A failed read clears timing and generation; the next pass then sees a
                    // generation mismatch, re-anchors nextReadAt on the clock and starts a new
                    // sequence.
                    cw.nextReadAt = -1L;
                    cw.streamGeneration = -1L;
                    cw.sequence += 1L;
                    throw failure;
                }
                cw.nextReadAt = readAt + 100L;
                long samplesBefore = cw.samplesRead;
                cw.samplesRead = block.sampleCount + samplesBefore;
                // The block is used only if the same session is still active after the blocking
                // read.
                if (cw.active && cw.sessionId == sessionId) {
                    RigPoller current = cw.source.capture;
                    long currentGeneration;
                    synchronized (current) {
                        currentGeneration = current.routeGeneration;
                    }
                    // Only complete, gap-free blocks from an unchanged route are decoded.
                    if (generation == currentGeneration && block.droppedSamples <= 0L
                            && block.sampleCount == 4800L) {
                        // Example: a route change between the two generation reads, a single
                        // dropped sample, or a block of 4799 samples sends the pass to the discard
                        // branch instead.
                        long sequence = cw.sequence;
                        LocalCacheStore store = cw.store;
                        CwBlock cwBlock = new CwBlock(cw, sessionId, block, samplesBefore, sequence);
                        Decoder decoder = (Decoder) store.delegate;
                        // Under the decoder lock, the block is queued only while the decoder
                        // accepts work, its executor is not shut down, fewer than four tasks are
                        // waiting and no waiting task matches FilterPredicate(5). The task carries
                        // the decoder generation and a fresh task id.
                        synchronized (decoder.lock) {
                            if (decoder.accepting && !decoder.executor.isShutdown()
                                    && decoder.executor.getQueue().size() < 4
                                    && !decoder.executor.getQueue().stream().anyMatch(new FilterPredicate(5))) {
                                try {
                                    decoder.executor.execute(new EpochGuardedTask(decoder, cwBlock,
                                            decoder.generation, decoder.taskIds.getAndIncrement()));
                                    return;
                                } catch (RejectedExecutionException ignored) {
                                }
                            }
                        }
                        // A rejected execute falls through to here. Both drop paths advance
                        // sequence before reporting, as every other continuity break in this
                        // method does.
                        cw.sequence += 1L;
                        cw.drop("CW RX block dropped: primary decode worker busy");
                        return;
                    }
                    cw.sequence += 1L;
                    cw.drop("CW RX block discarded: route, format, or sample continuity changed");
                    return;
                }
            }
            return;
        }
        // The slot path captures from the mode and device given by captureContext; storing the
        // mode in currentSlot lets logSkip attribute later skips to it.
        ContextBridge decodeContext = controller.captureContext();
        currentSlot = decodeContext.radioMode;
        log.recordObservation(BelletoUtils.floorToSlot(clock.getAsLong(),
                decodeContext.radioMode), decodeContext.radioMode, "receive slot observed");
        AudioRecorder slotCapture = capture.openCapture(
                decodeContext.audioDevice);
        // A capture failure is raised with the RX prefix and ends the pass without waiting.
        if (slotCapture.failure != null) {
            SpotClient.raiseState(slotCapture.failure.getMessage(), "RX capture failed: ");
            return;
        }

        long now = clock.getAsLong();
        // The reservation's expiresAt is read under its lock and used as the candidate window
        // start; a negative value counts as no reservation.
        SessionCursor reservation = txWindows.schedule;
        long windowStart;
        synchronized (reservation) {
            windowStart = reservation.expiresAt;
        }
        boolean postTxWindow = txWindows.isCurrentReservation(windowStart, now, decodeContext.radioMode);
        if (windowStart >= 0L && !postTxWindow) {
            // A stale reservation for this mode is released once its window has passed.
            SessionCursor current = txWindows.schedule;
            FtMode reservedMode;
            synchronized (current) {
                reservedMode = current.mode;
            }
            if (reservedMode == decodeContext.radioMode) {
                txWindows.releaseSenderReservation(windowStart);
                logRadio("Post-TX RX expired: mode=" + decodeContext.radioMode.label
                        + " window=" + DisplayCollator.formatLong(windowStart)
                        + " now=" + DisplayCollator.formatLong(now));
            }
        }
        if (!postTxWindow) {
            // Past the capture deadline of the current slot, wait for the next one.
            long current = BelletoUtils.floorToSlot(now, decodeContext.radioMode);
            // Example: with slotMs 15 000, if floorToSlot maps now 100 000 to 90 000, then 10 000
            // ms have elapsed. If txMaxMs were below that, the target becomes 105 000; otherwise
            // it stays 90 000 and the wait below is zero.
            windowStart = now - current > decodeContext.radioMode.txMaxMs
                    ? current + decodeContext.radioMode.slotMs : current;
        }
        if (txWindows.overlapsReservation(windowStart, decodeContext.radioMode.slotMs)) {
            // The sleep lasts until the reservation ends, is at least 250 ms and at most one slot,
            // so the next pass re-evaluates after the transmit.
            long wait = Math.max(250L, txWindows.currentReservationEnd() - now);
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "not captured: transmitting");
            postStatus("RX: skipping TX window");
            Thread.sleep(Math.min(wait, decodeContext.radioMode.slotMs));
            return;
        }
        long waitMs = Math.max(0L, windowStart - now);
        if (waitMs > 0L) postStatus("RX: waiting " + String.format(Locale.US,
                "%.1f", waitMs / 1_000.0) + "s for UTC " + decodeContext.radioMode.label + " window");
        // A stop or a local transmit during the wait is recorded against the window that was
        // abandoned.
        if (!waitForWindow(waitMs)) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "capture wait ended: transmit or receive stopped");
            return;
        }

        long acquired = clock.getAsLong();
        if (!postTxWindow) {
            // The start is recomputed from the clock after the wait, so waiting into the next slot
            // yields that slot's start. Example: acquired 105 020 gives 105 000 and an offset of
            // 20.
            windowStart = BelletoUtils.floorToSlot(acquired, decodeContext.radioMode);
        }
        long offset = acquired - windowStart;
        // A post-TX window can expire during the wait; its reservation is then released and the
        // window noted as missed.
        if (postTxWindow && !txWindows.isCurrentReservation(windowStart, acquired, decodeContext.radioMode)) {
            txWindows.releaseSenderReservation(windowStart);
            logRadio("Post-TX RX missed: mode=" + decodeContext.radioMode.label
                    + " window=" + DisplayCollator.formatLong(windowStart)
                    + " now=" + DisplayCollator.formatLong(acquired));
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "missed: post-transmit window expired");
            postStatus("RX: missed post-TX window");
            return;
        }
        if (!postTxWindow && offset > decodeContext.radioMode.txMaxMs) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "missed: receive loop arrived after capture deadline");
            postStatus("RX: missed UTC " + decodeContext.radioMode.label + " window; waiting");
            return;
        }
        // Reservations are checked again because they may have changed during the wait.
        if (txWindows.overlapsReservation(windowStart, decodeContext.radioMode.slotMs)) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "not captured: transmit reservation");
            postStatus("RX: paused for TX window");
            return;
        }
        postStatus("RX: buffering " + (postTxWindow ? "post-TX " : "UTC ")
                + decodeContext.radioMode.label + " window");

        // Early, primary and late stages of the same window are captured and queued in turn.
        log.setWindowNote(decodeContext.radioMode, windowStart, null, "capture in progress");
        // Tracks how far the window got, so the failure handler can tell whether the primary stage
        // was already queued.
        SlotKind loggedStage = SlotKind.EARLY;
        try {
            // The early stage uses the mode's txMinMs budget. A failure to enqueue it is only
            // noted, and capture continues to the primary stage.
            DecodeJob early = controller.captureRxWindow(decodeContext, windowStart,
                    decodeContext.radioMode.txMinMs, SlotKind.EARLY);
            log.recordCaptureSummary(early);
            try {
                controller.enqueueDecode(early);
                postStatus("RX: early decode queued; completing window");
            } catch (RuntimeException | LinkageError enqueueFailure) {
                log.setWindowNote(decodeContext.radioMode, windowStart, SlotKind.EARLY,
                        "decode enqueue failed: " + enqueueFailure.getClass().getSimpleName());
            }

            // The primary stage captures up to the smaller of slotMs and txMaxMs; unlike the early
            // stage, an enqueue failure here propagates.
            DecodeJob primary = controller.captureRxWindow(decodeContext, windowStart,
                    Math.min(decodeContext.radioMode.slotMs, decodeContext.radioMode.txMaxMs),
                    SlotKind.FINAL);
            postStatus("RX: primary decode queued");
            log.recordCaptureSummary(primary);
            controller.enqueueDecode(primary);
            // From here on the primary stage is queued.
            loggedStage = SlotKind.FINAL;
            // Checked before the late capture: a reservation covering the next slot decides
            // whether FT8 may extend past its slot.
            boolean significantLateOverlap = txWindows.overlapsReservation(
                    windowStart + decodeContext.radioMode.slotMs, decodeContext.radioMode.slotMs);
            postStatus("RX: extending late-signal capture");
            // Example: FT4 adds 550 to txMaxMs and FT2 adds 200, while any other mode adds 750;
            // the result is capped at slotMs.
            long lateRESERVEMs = decodeContext.radioMode == FtMode.FT2 ? 200L
                    : decodeContext.radioMode == FtMode.FT4 ? 550L : 750L;
            long lateBudget = Math.min(decodeContext.radioMode.slotMs,
                    Math.min(decodeContext.radioMode.slotMs,
                            decodeContext.radioMode.txMaxMs + lateRESERVEMs));
            DecodeJob late = controller.captureRxWindow(decodeContext, windowStart,
                    lateBudget, SlotKind.LATE);
            log.recordCaptureSummary(late);
            // FT8 without a transmit in the next slot gets a longer receive-only capture instead.
            boolean receiveOnlyDeep = decodeContext.radioMode == FtMode.FT8 && !significantLateOverlap;
            if (receiveOnlyDeep) {
                log.setWindowNote(decodeContext.radioMode, windowStart, SlotKind.LATE,
                        "not submitted: replaced by receive-only extended capture");
                late = controller.captureRxWindow(decodeContext, windowStart,
                        LocalCacheStore.computeWindowMillis(decodeContext.radioMode),
                        SlotKind.RECEIVE_ONLY_LATE);
            }
            // A post-TX reservation is released only after all stages are captured and before the
            // last enqueue.
            if (postTxWindow) {
                txWindows.releaseSenderReservation(windowStart);
            }
            postStatus(receiveOnlyDeep
                    ? "RX: 14.7s receive-only window buffered; deep decode queued"
                    : "RX: extended window buffered; bounded late decode queued");
            // Records the replacement capture's summary; the first late summary was recorded above
            // and noted as not submitted.
            if (receiveOnlyDeep) log.recordCaptureSummary(late);
            controller.enqueueDecode(late);
            if (receiveOnlyDeep) {
                logRadio("RX-only FT8 extension: window="
                        + DisplayCollator.formatLong(windowStart)
                        + " decision=14.7s reason=no-next-slot-TX");
            }
            if (postTxWindow) {
                logRadio("Post-TX RX captured: mode=" + decodeContext.radioMode.label
                        + " window="
                        + DisplayCollator.formatLong(windowStart));
            }
            log.setWindowNote(decodeContext.radioMode, windowStart, null, "capture stages submitted");
        } catch (InterruptedException cancelled) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "capture interrupted; retained queued stages below");
            if (postTxWindow) {
                logRadio("Post-TX RX wait interrupted; preserving window for retry: mode="
                        + decodeContext.radioMode.label + " window="
                        + DisplayCollator.formatLong(windowStart)
                        + " transmitBusy=" + controller.activity.transmitActive
                        + " radioReady=" + (controller.activity.radioSession.getMode() == ConnectionState.RX));
            }
            throw cancelled;
        } catch (LinkageError failure) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "capture unavailable: " + failure.getClass().getSimpleName());
            throw failure;
        } catch (Exception failure) {
            log.setWindowNote(decodeContext.radioMode, windowStart, null,
                    "capture failed: " + failure.getClass().getSimpleName()
                            + "; retained queued stages below");
            // Once the primary stage is queued, a post-TX late-stage failure ends quietly.
            if (postTxWindow && loggedStage == SlotKind.FINAL) {
                txWindows.releaseSenderReservation(windowStart);
                logRadio("Post-TX RX primary decode succeeded; late extension ended: mode="
                        + decodeContext.radioMode.label + " window="
                        + DisplayCollator.formatLong(windowStart)
                        + " error=" + failure.getMessage());
                postStatus("RX: primary post-TX decode queued; late extension unavailable");
                return;
            }
            if (postTxWindow) {
                txWindows.releaseSenderReservation(windowStart);
                logRadio("Post-TX RX capture failed: mode=" + decodeContext.radioMode.label
                        + " window=" + DisplayCollator.formatLong(windowStart)
                        + " error=" + failure.getMessage());
            }
            throw failure;
        }
    }

    /**
     * Waits on the monotonic clock in steps of at most 250 ms. Returns true once the deadline
     * passes while running. Returns false when running is false, even for a zero wait, or, after
     * one more short sleep, when a local transmit starts. Throws if interrupted, which also clears
     * the interrupt flag.
     */
    public final boolean waitForWindow(long durationMs) throws InterruptedException {
        long deadline = Clock.monotonicMillis() + Math.max(0L, durationMs);
        while (running) {
            if (Thread.interrupted()) {
                throw new InterruptedException("receive context changed");
            }
            long remaining = deadline - Clock.monotonicMillis();
            if (remaining <= 0L) return true;
            // A local transmit ends the wait unsuccessfully.
            if (controller.activity.transmitActive) {
                postStatus("RX: paused while transmitting");
                Thread.sleep(Math.min(remaining, 250L));
                return false;
            }
            Thread.sleep(Math.min(remaining, 250L));
        }
        return false;
    }

    /**
     * Records the reason against the current slot start. Example: now 100 000 and slotMs 15 000
     * give floorDiv 6, so the start is 90 000.
     */
    public final void logSkip(String reason) {
        FtMode slot = currentSlot;
        if (slot == null) return;
        long slotMs = slot.slotMs;
        long now = clock.getAsLong();
        long start = Math.floorDiv(now, slotMs) * slotMs;
        log.recordObservation(start, slot, reason);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so log
     * lines never end with an empty reason.
     */
    public static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty()
                ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Reports a fatal start failure three ways: as the secondary status, as a host error dialog
     * and in the radio log. A failing dialog does not prevent the log entry.
     */
    public final void fail(String prefix, Throwable failure) {
        String message = prefix + ": " + describe(failure);
        postStatus("RX: unavailable");
        try {
            ((ActivityBinding) controller.activity.services.host).showError(message);
        } catch (RuntimeException | LinkageError ignored) { }
        logRadio(message);
    }

    /**
     * Status is posted to the UI thread through the host; failures to reach the host are swallowed
     * so reporting cannot end a pass.
     */
    public final void postStatus(String status) {
        try {
            ActivityBinding host = (ActivityBinding) controller.activity.services.host;
            // Receive progress is the secondary status line; the headline keeps the operator's notices.
            host.runOnUi(new DeferredAction3(host, status, 1));
        }
        catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Appends to the status coordinator's radio log with the flag set to true; failures are
     * swallowed for the same reason as in postStatus.
     */
    public final void logRadio(String message) {
        try { ((StatusCoordinator) controller.activity.controllers.status).appendLog(message, true); }
        catch (RuntimeException | LinkageError ignored) { }
    }

}
