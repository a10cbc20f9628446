/*
 * Runs one background worker that repeatedly picks an FT4/FT8 receive slot, waits for it and
 * submits up to three captures of that same slot to the Host for decoding. Each pass first checks
 * radio readiness, record permission and recorder suspension. It then takes either a forced
 * post-transmit boundary from TransmitOrchestrator or the coordinator's natural slot, and steps
 * aside whenever the slot overlaps a transmit reservation. start, stop and wake steer the worker
 * through the volatile running flag and thread interrupts; an interrupt while running only
 * restarts the pass. A post-transmit window is cleared from the orchestrator once it is captured,
 * missed, expired or failed, but it is kept when the pass is interrupted.
 */
package app.belleto.app;

import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Continuous receive scheduler for external-audio FT4/FT8.
 *
 * <p>The loop owns receive cadence, transmit yields, and late-extension policy.
 * Audio capture is delegated to {@link FtxRecorder} and decode submission to the host.</p>
 */
final class FtxReceiveLoop implements AutoCloseable {
    /** Coordinator operations required by the receive thread. */
    interface Host {
        boolean transmitBusy();
        boolean radioReady();
        String radioGateSummary();
        boolean hasRecordAudioPermission();
        ReceiveConfig receiveConfig() throws InterruptedException;
        /**
         * receiveOneWindow calls this with the same windowStartMillis for every stage; only the
         * duration and the stage change. An InterruptedException thrown here is rethrown to run.
         */
        CapturedWindow capture(ReceiveConfig config, long windowStartMillis,
                               long durationMillis, DecodeStage stage) throws Exception;
        void submitDecode(CapturedWindow captured);
        void setStatus(String status);
        void operatorMessage(String message);
        void diagnostic(String message);
        String formatTime(long millis);
    }

    private final FtxRecorder recorder;
    private final FtxCoordinator coordinator;
    private final TransmitOrchestrator transmit;
    /**
     * Wall-clock source for slot arithmetic, for reservation checks and for the times passed to
     * formatTime.
     */
    private final LongSupplier clockMillis;
    /**
     * Used only to time the deadlines in sleepWhileAllowed, separately from clockMillis.
     */
    private final LongSupplier elapsedMillis;
    private final Host host;

    /**
     * Volatile so the worker sees stop() without taking the lock. run's finally block also reads
     * it to decide whether to start a new worker.
     */
    private volatile boolean running;
    /**
     * Written only under the monitor, in start() and in run's finally block. wake() reads it
     * without the lock.
     */
    private volatile Thread thread;

    FtxReceiveLoop(FtxRecorder recorder, FtxCoordinator coordinator,
                   TransmitOrchestrator transmit,
                   LongSupplier clockMillis,
                   LongSupplier elapsedMillis, Host host) {
        this.recorder = recorder;
        this.coordinator = coordinator;
        this.transmit = transmit;
        this.clockMillis = clockMillis;
        this.elapsedMillis = elapsedMillis;
        this.host = host;
    }

    /**
     * If a worker is still alive it is reused: running is re-armed and the thread is interrupted,
     * so a blocking sleep or capture ends and the loop begins a fresh pass. Otherwise a new
     * "continuous-rx" thread is created.
     */
    synchronized void start() {
        Thread existing = thread;
        if (existing != null && existing.isAlive()) {
            running = true;
            existing.interrupt();
            return;
        }
        running = true;
        Thread worker = new Thread(this::run, "continuous-rx");
        thread = worker;
        worker.start();
    }

    /**
     * running is cleared before the interrupt so the worker's catch sees a stopped loop and exits.
     * The recorder is stopped here directly, so its capture closes without waiting for the worker
     * to unwind.
     */
    synchronized void stop() {
        running = false;
        Thread current = thread;
        if (current != null) current.interrupt();
        recorder.stop();
    }

    boolean isRunning() { return running; }

    /**
     * Leaves running untouched. The worker's next blocking sleep or wait throws
     * InterruptedException, run swallows it, and a new pass recomputes the slot.
     */
    void wake() {
        Thread current = thread;
        if (current != null) current.interrupt();
    }

    /** Sleeps for the wait; returns false if stopped or a transmit becomes busy. */
    boolean sleepWhileAllowed(long millis) throws InterruptedException {
        // A negative wait is clamped to zero, so a start already in the past returns true at once
        // while running. For example, 600 ms is slept as 250, 250 and 100 ms before true is
        // returned.
        long until = elapsedMillis.getAsLong() + Math.max(0L, millis);
        while (running) {
            long remaining = until - elapsedMillis.getAsLong();
            if (remaining <= 0L) return true;
            // A busy transmit ends the wait with false after one more sleep of at most 250 ms. The
            // caller then abandons this pass instead of capturing.
            if (host.transmitBusy()) {
                host.setStatus("RX: paused while transmitting");
                Thread.sleep(Math.min(remaining, 250L));
                return false;
            }
            Thread.sleep(Math.min(remaining, 250L));
        }
        // Reached only once running is false. The caller then returns without capturing.
        return false;
    }

    @Override
    public void close() { stop(); }

    /**
     * Passes are independent. An InterruptedException while running simply moves on to the next
     * pass. Any other exception is reported and followed by a 1 s back-off before the next
     * attempt.
     */
    private void run() {
        try {
            while (running) {
                try {
                    receiveOneWindow();
                } catch (InterruptedException ignored) {
                    if (!running) break;
                } catch (Exception e) {
                    host.setStatus("RX: error");
                    host.operatorMessage("continuous-rx failed: " + e.getMessage());
                    try { Thread.sleep(1000L); }
                    catch (InterruptedException interrupted) { if (!running) break; }
                }
            }
        } finally {
            synchronized (this) {
                // Clears the reference only if it still names this thread, so a newer worker's
                // reference is not dropped. If start() re-armed running meanwhile, a new worker
                // takes over.
                if (Thread.currentThread() == thread) {
                    thread = null;
                    if (running) start();
                }
            }
        }
    }

    private void receiveOneWindow() throws Exception {
        // A radio that is not ready also stops the recorder, so ensure opens a fresh capture once
        // the radio is ready again. The 1 s sleeps in these gates limit how often the checks run.
        if (!host.radioReady()) {
            recorder.stop();
            host.setStatus(host.radioGateSummary());
            Thread.sleep(1000L);
            return;
        }
        if (!host.hasRecordAudioPermission()) {
            host.setStatus("RX: waiting for audio permission");
            Thread.sleep(1000L);
            return;
        }
        // While the recorder is suspended, ensure would throw. The pass therefore polls every 100
        // ms until resumeAfterTransmit or close clears the flag.
        if (recorder.isSuspended()) {
            host.setStatus("RX: USB capture released for TX");
            Thread.sleep(100L);
            return;
        }
        ReceiveConfig config = host.receiveConfig();
        ContinuousAudioCapture recorded = recorder.ensure(config.rxAudioDevice);
        // ensure already replaces a capture that had failed, so a failure seen here comes from the
        // capture it just returned. Throwing sends run into its error report and 1 s back-off.
        if (recorded.failure() != null) {
            throw new IllegalStateException("RX capture failed: " + recorded.failure().getMessage());
        }
        long now = clockMillis.getAsLong();
        long forcedStart = transmit.postTxBoundaryMillis();
        boolean postTx = transmit.postTxReceiveActive(config.mode, forcedStart, now);
        // A negative forcedStart means no post-transmit boundary is pending. A pending boundary
        // that is no longer active for the current mode is dropped with a diagnostic; one recorded
        // for another mode is left in place.
        if (forcedStart >= 0L && !postTx
                && transmit.postTxMode() == config.mode) {
            host.diagnostic("Post-TX RX expired: mode=" + config.mode.label
                    + " window=" + host.formatTime(forcedStart)
                    + " now=" + host.formatTime(now));
            transmit.clearPostTxReceive(forcedStart);
        }
        long start = postTx
                ? forcedStart : coordinator.receiveSlotStart(config.mode, now);

        // Skip windows that overlap a TX reservation.
        if (transmit.reservationOverlaps(start, config.mode.slotMillis)) {
            // The wait is at least 250 ms and at most one slot. If the reservation has already
            // ended, the difference is negative and 250 ms is used; if it ends far off, slotMillis
            // caps the wait.
            long scheduleWaitMillis = Math.max(250L,
                    transmit.reservationEndMillis() - now);
            host.setStatus("RX: skipping TX window");
            Thread.sleep(Math.min(scheduleWaitMillis, config.mode.slotMillis));
            return;
        }

        long wait = Math.max(0L, start - now);
        if (wait > 0L) {
            host.setStatus("RX: waiting " + String.format(Locale.US, "%.1f", wait / 1000.0)
                    + "s for UTC " + config.mode.label + " window");
        }
        // false means the loop was stopped or a transmit became busy. The pass ends and the next
        // one chooses its slot again.
        if (!sleepWhileAllowed(wait)) return;
        now = clockMillis.getAsLong();
        // The ordinary cadence may advance to the next natural boundary; a forced
        // post-TX boundary is kept as the target.
        if (!postTx) start = coordinator.currentSlotStart(config.mode, now);
        // How far the clock already is past the chosen start; the natural-slot check below
        // compares it with decodeDecisionMillis.
        long afterBoundary = now - start;
        // A forced boundary can expire during the wait. It is then cleared as missed rather than
        // captured late.
        if (postTx && !transmit.postTxReceiveActive(config.mode, start, now)) {
            host.diagnostic("Post-TX RX missed: mode=" + config.mode.label
                    + " window=" + host.formatTime(start)
                    + " now=" + host.formatTime(now));
            transmit.clearPostTxReceive(start);
            host.setStatus("RX: missed post-TX window");
            return;
        }
        // If the natural slot began more than decodeDecisionMillis ago, the pass returns at once
        // without sleeping, and the next pass asks the coordinator for a slot again.
        if (!postTx && afterBoundary > config.mode.decodeDecisionMillis) {
            host.setStatus("RX: missed UTC " + config.mode.label + " window; waiting");
            return;
        }
        // Checked again after the wait, because a reservation made during the wait may now cover
        // this slot.
        if (transmit.reservationOverlaps(start, config.mode.slotMillis)) {
            host.setStatus("RX: paused for TX window");
            return;
        }
        host.setStatus((postTx ? "RX: buffering post-TX " : "RX: buffering UTC ")
                + config.mode.label + " window");

        // Tells the catch below whether a failure came after the primary decode had been
        // submitted, that is, during the late extension.
        boolean primaryQueued = false;
        try {
            // Every capture uses the same start; each later stage only extends the decision
            // offset. The early window is submitted before the final capture is requested.
            CapturedWindow early = host.capture(config, start,
                    config.mode.earlyDecodeMillis, DecodeStage.EARLY);
            host.setStatus("RX: early decode queued; completing window");
            host.submitDecode(early);
            CapturedWindow primary = host.capture(config, start,
                    coordinator.decodeDecisionOffset(config.mode), DecodeStage.FINAL);
            host.setStatus("RX: primary decode queued");
            host.submitDecode(primary);
            primaryQueued = true;
            // Late-signal extension only runs when the immediately following slot has
            // no TX reservation; FT8 additionally captures a receive-only late window.
            if (shouldCaptureLate(
                    transmit.reservationOverlaps(start + config.mode.slotMillis,
                            config.mode.slotMillis))) {
                host.setStatus("RX: extending late-signal capture");
                // Still measured from the slot start, with the late decision offset.
                CapturedWindow extended = host.capture(config, start,
                        coordinator.lateDecodeDecisionOffset(config.mode), DecodeStage.LATE);
                // For FT8 the LATE capture is replaced by the receive-only late capture. Only that
                // one is submitted, so each slot submits at most three windows.
                if (config.mode == DigitalMode.FT8) {
                    extended = host.capture(config, start,
                            coordinator.receiveOnlyLateDecodeDecisionOffset(config.mode),
                            DecodeStage.RECEIVE_ONLY_LATE);
                    // The "14.7s" in this text and in the FT8 status below is a fixed literal; it
                    // is not computed from the offset used above.
                    host.diagnostic("RX-only FT8 extension: window="
                            + host.formatTime(start)
                            + " decision=" + "14.7s"
                            + " reason=no-next-slot-TX");
                }
                // A post-transmit window is cleared only after its extended capture has been
                // taken, so an earlier failure leaves the decision to the catch blocks.
                if (postTx) {
                    host.diagnostic("Post-TX RX captured: mode=" + config.mode.label
                            + " window=" + host.formatTime(start));
                    transmit.clearPostTxReceive(start);
                }
                host.setStatus(config.mode == DigitalMode.FT8
                        ? "RX: 14.7s receive-only window buffered; deep decode queued"
                        : "RX: extended window buffered; deadline-bound deep decode queued");
                host.submitDecode(extended);
            } else {
                // The next slot is reserved for transmit, so no late capture is taken and the pass
                // ends after the primary decode.
                host.diagnostic("RX extension stopped after primary decode: mode="
                        + config.mode.label + " window=" + host.formatTime(start)
                        + " reason=next-slot-TX-reserved");
                if (postTx) {
                    host.diagnostic("Post-TX RX captured through primary decode: mode="
                            + config.mode.label + " window=" + host.formatTime(start));
                    transmit.clearPostTxReceive(start);
                }
                host.setStatus("RX: primary decode queued; preparing next TX");
            }
        } catch (InterruptedException interrupted) {
            // The post-transmit window is deliberately not cleared here, so the next pass can
            // retry it while postTxReceiveActive still holds.
            if (postTx) {
                host.diagnostic("Post-TX RX wait interrupted; preserving window for retry: "
                        + "mode=" + config.mode.label + " window=" + host.formatTime(start)
                        + " transmitBusy=" + host.transmitBusy()
                        + " radioReady=" + host.radioReady());
            }
            throw interrupted;
        } catch (Exception e) {
            // A post-transmit pass that fails after its primary was queued counts as finished. It
            // returns normally, without the error report or the back-off in run.
            if (postTxExtensionFailure(postTx, primaryQueued)) {
                host.diagnostic("Post-TX RX primary decode succeeded; late extension ended: mode="
                        + config.mode.label + " window=" + host.formatTime(start)
                        + " error=" + e.getMessage());
                transmit.clearPostTxReceive(start);
                host.setStatus("RX: primary post-TX decode queued; late extension unavailable");
                return;
            }
            // Any other failure clears the post-transmit window and rethrows, so run reports it
            // and backs off for 1 s.
            if (postTx) {
                host.diagnostic("Post-TX RX capture failed: mode=" + config.mode.label
                        + " window=" + host.formatTime(start)
                        + " error=" + e.getMessage());
                transmit.clearPostTxReceive(start);
            }
            throw e;
        }
    }

    /** Extend capture only when the next slot has no TX reservation. */
    static boolean shouldCaptureLate(boolean immediateTransmitReserved) {
        return !immediateTransmitReserved;
    }

    /**
     * Once a post-TX primary decode has been queued, a failed late extension
     * ends the post-TX receive instead of being reported as an error.
     */
    static boolean postTxExtensionFailure(boolean postTxReceive, boolean primaryQueued) {
        // For example, (true, false) gives false: a post-transmit failure during the early or
        // primary capture is still rethrown as an error.
        return postTxReceive && primaryQueued;
    }
}
