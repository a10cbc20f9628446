/*
 * Runs FT decode passes through a native decoder and keeps per-mode timing so that late recovery
 * passes fit before the next transmit deadline. submit stamps a captured window and queues it on a
 * single "ftx-decode" thread. That thread's priority queue orders work by DecodeWorkPolicy
 * priority, then capture age, then submission order, and the queued task only hands the window
 * back to the caller's callback. decode chooses a path by stage: in-slot passes run with a fixed
 * budget, and FINAL passes feed their native time into the shared DecodeRecoveryBudget. Late
 * stages go to decodeLate, which sizes its pass from that budget and the time left before the
 * deadline.
 */
package app.belleto.app;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Pure Java owner for FT native decode passes. The native bridge remains
 * injectable so queue priority and recovery budgeting can be tested without a
 * loaded native library.
 */
final class FtxDecodeEngine implements AutoCloseable {
    /**
     * Signature the native decoder call must match; the default constructor binds it to
     * NativeDecoder::decodePcmAdvanced, and decode and decodeLate pass the Request fields through
     * it.
     */
    interface NativeBridge {
        String decode(short[] pcm, int sampleRate, int protocol, int minFrequencyHz,
                      int maxFrequencyHz, int passLevel, boolean finalPass,
                      int maxDurationMillis, boolean activeSignalHint,
                      long captureStartUtcMillis, int globalDtCenterMillis,
                      int globalDtToleranceMillis, String knownCallsignsCsv,
                      String apHypothesesCsv, String myCallsign);
    }

    private final NativeBridge nativeBridge;
    /**
     * Written by decode, which records FINAL full-band time, and by decodeLate, which reads a
     * budget from it and records recovery time; recoveryBudgetSummary reads it.
     */
    private final DecodeRecoveryBudget recoveryBudget = new DecodeRecoveryBudget();
    private final ThreadPoolExecutor executor;
    /**
     * Gives each submitted task a unique, increasing number, so tasks with equal priority and
     * capture start still run in submission order.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * appClock must share the time base of captureStartMillis, because decodeLate subtracts it
     * from a deadline built from that value; elapsedClock only measures durations and the queue
     * stamp.
     */
    private final LongSupplier appClock;
    private final LongSupplier elapsedClock;

    FtxDecodeEngine(LongSupplier appClock) {
        this(NativeDecoder::decodePcmAdvanced, appClock,
                () -> SystemClock.elapsedRealtime());
    }

    FtxDecodeEngine(NativeBridge nativeBridge, LongSupplier appClock,
                    LongSupplier elapsedClock) {
        this.nativeBridge = nativeBridge;
        this.appClock = appClock;
        this.elapsedClock = elapsedClock;
        // With one core and one maximum thread, passes run strictly one at a time, and because
        // core threads do not time out by default the zero keep-alive has no effect. While no
        // thread exists yet, execute hands the task straight to a new thread rather than to the
        // queue, so the first task skips ordering. The priority queue is unbounded, so execute
        // does not reject work before shutdown.
        executor = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "ftx-decode");
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                });
    }

    /**
     * Immutable decode parameters; the constructor clamps two tolerances and turns null strings
     * into "" so that native code and the isEmpty test in decodeLate never see null.
     */
    static final class Request {
        final CapturedWindow captured;
        final int minFrequencyHz;
        final int maxFrequencyHz;
        final long pttLeadMillis;
        final int globalDtCenterMillis;
        final int globalDtToleranceMillis;
        final String knownCallsigns;
        final String apHypotheses;
        final String myCallsign;
        final String activeTargetCallsign;
        final int activeTargetFrequencyHz;
        final int activeTargetFrequencyToleranceHz;
        final int targetedDtCenterMillis;
        final int targetedDtToleranceMillis;

        Request(CapturedWindow captured, int minFrequencyHz, int maxFrequencyHz,
                long pttLeadMillis, int globalDtCenterMillis,
                int globalDtToleranceMillis, String knownCallsigns,
                String apHypotheses, String myCallsign, String activeTargetCallsign,
                int activeTargetFrequencyHz,
                int activeTargetFrequencyToleranceHz,
                int targetedDtCenterMillis, int targetedDtToleranceMillis) {
            this.captured = captured;
            this.minFrequencyHz = minFrequencyHz;
            this.maxFrequencyHz = maxFrequencyHz;
            this.pttLeadMillis = pttLeadMillis;
            this.globalDtCenterMillis = globalDtCenterMillis;
            // Clamp the full-band DT tolerance handed to native code.
            this.globalDtToleranceMillis = Math.max(650,
                    Math.min(2500, globalDtToleranceMillis));
            this.knownCallsigns = emptyIfNull(knownCallsigns);
            this.apHypotheses = emptyIfNull(apHypotheses);
            this.myCallsign = emptyIfNull(myCallsign);
            // An empty activeTargetCallsign is what makes a late pass untargeted.
            this.activeTargetCallsign = emptyIfNull(activeTargetCallsign);
            this.activeTargetFrequencyHz = activeTargetFrequencyHz;
            // Keeps the targeted half-width between 50 and 125 Hz, so 30 becomes 50 and 200
            // becomes 125; the full-band DT tolerance above is held to 650..2500 ms in the same
            // way.
            this.activeTargetFrequencyToleranceHz = Math.max(50,
                    Math.min(125, activeTargetFrequencyToleranceHz));
            this.targetedDtCenterMillis = targetedDtCenterMillis;
            this.targetedDtToleranceMillis = targetedDtToleranceMillis;
        }
    }

    /**
     * Timing and outcome of one pass; -1 marks a time that does not apply and 0 marks an unused
     * budget, as set by decode for in-slot passes and by decodeLate depending on targeting.
     */
    static final class Result {
        final DecodeWindow window;
        final long nativeMillis;
        final long parseMillis;
        final boolean targetedFallbackAttempted;
        final long targetedDeadlineMillis;
        final long targetedDecisionMillis;
        final boolean fullBandRecoveryAttempted;
        final int fullBandRecoveryBudgetMillis;
        final long fullBandRecoveryDecisionMillis;

        Result(DecodeWindow window, long nativeMillis, long parseMillis,
               boolean targetedFallbackAttempted, long targetedDeadlineMillis,
               long targetedDecisionMillis, boolean fullBandRecoveryAttempted,
               int fullBandRecoveryBudgetMillis,
               long fullBandRecoveryDecisionMillis) {
            this.window = window;
            this.nativeMillis = nativeMillis;
            this.parseMillis = parseMillis;
            this.targetedFallbackAttempted = targetedFallbackAttempted;
            this.targetedDeadlineMillis = targetedDeadlineMillis;
            this.targetedDecisionMillis = targetedDecisionMillis;
            this.fullBandRecoveryAttempted = fullBandRecoveryAttempted;
            this.fullBandRecoveryBudgetMillis = fullBandRecoveryBudgetMillis;
            this.fullBandRecoveryDecisionMillis = fullBandRecoveryDecisionMillis;
        }
    }

    /**
     * Stamps decodeQueuedElapsedMillis before queuing, so queue wait can be measured against
     * elapsedClock. The task does no decoding itself; it only passes the window to onComplete on
     * the decode thread.
     */
    void submit(CapturedWindow captured, Consumer<CapturedWindow> onComplete) {
        if (captured == null || onComplete == null) {
            throw new IllegalArgumentException("Decode work is required.");
        }
        captured.decodeQueuedElapsedMillis = elapsedClock.getAsLong();
        executor.execute(new DecodeTask(captured, sequence.getAndIncrement(),
                onComplete));
    }

    /**
     * Late stages branch off before any budget is chosen. Among in-slot passes, FINAL gets
     * fullBandBudgetMillis for its pttLeadMillis, other stages get the early policy budget, and
     * the active-signal hint is false.
     */
    Result decode(Request request) {
        if (request == null || request.captured == null) {
            throw new IllegalArgumentException("Decode request is required.");
        }
        CapturedWindow captured = request.captured;
        DigitalMode mode = captured.mode;
        DecodeStage stage = captured.stage;
        ContinuousAudioCapture.PcmWindow capture = captured.capture;
        if (stage.isLate()) {
            return decodeLate(request);
        }
        int budgetMillis = stage == DecodeStage.FINAL
                ? fullBandBudgetMillis(mode, request.pttLeadMillis)
                : DecodeWorkPolicy.earlyDecodeBudgetMillis(mode);
        long nativeStart = elapsedClock.getAsLong();
        // Early passes use pass level 0, every other in-slot pass uses 1.
        String nativeOutput = nativeBridge.decode(capture.samples,
                capture.sampleRate, mode.protocol, request.minFrequencyHz,
                request.maxFrequencyHz, stage == DecodeStage.EARLY ? 0 : 1,
                stage == DecodeStage.FINAL, budgetMillis, false,
                captured.captureStartMillis, request.globalDtCenterMillis,
                request.globalDtToleranceMillis, request.knownCallsigns,
                request.apHypotheses, request.myCallsign);
        long nativeMillis = elapsedClock.getAsLong() - nativeStart;
        // Only FINAL native time is recorded as a full-band sample for the recovery budget.
        if (stage == DecodeStage.FINAL) {
            recoveryBudget.observeFullBand(mode, nativeMillis);
        }
        long parseStart = elapsedClock.getAsLong();
        DecodeWindow parsed = FtxDecoderParser.parse(nativeOutput, mode,
                captured.captureStartMillis);
        long parseMillis = elapsedClock.getAsLong() - parseStart;
        // In-slot passes never count as targeted or recovery attempts, so those fields carry the
        // false, -1 and 0 markers.
        return new Result(parsed, nativeMillis, parseMillis, false, -1L,
                -1L, false, 0, -1L);
    }

    /**
     * decisionMillis is read on appClock, and the time left is the deadline minus that decision
     * time. RECEIVE_ONLY_LATE ignores the deadline and takes the mode's fixed recovery cap, while
     * other late stages ask recoveryBudget. When the budget is not positive, no native call
     * happens and an empty string is parsed into an empty window.
     */
    private Result decodeLate(Request request) {
        CapturedWindow captured = request.captured;
        DigitalMode mode = captured.mode;
        ContinuousAudioCapture.PcmWindow capture = captured.capture;
        long decisionMillis = appClock.getAsLong();
        long deadlineMillis = ModeTiming.nextResponsePttDeadline(mode,
                captured.captureStartMillis, request.pttLeadMillis);
        boolean stayReceiveOnly = captured.stage == DecodeStage.RECEIVE_ONLY_LATE;
        int recoveryBudgetMillis = stayReceiveOnly
                ? DecodeRecoveryBudget.recoveryCapMillis(mode)
                : recoveryBudget.recoveryBudgetMillis(
                        mode, deadlineMillis - decisionMillis);
        boolean targeted = !request.activeTargetCallsign.isEmpty();
        String nativeOutput = "";
        long nativeMillis = 0L;
        // Native work only starts while a positive recovery budget remains;
        // the (possibly empty) output is parsed either way.
        boolean attempted = recoveryBudgetMillis > 0;
        if (attempted) {
            // Targeted passes narrow the band to the target frequency plus or minus the tolerance,
            // clipped to the request band. With a band of 200..3000, a target of 1500 and a
            // tolerance of 100, the pass covers 1400..1600; with a target of 250 and a tolerance
            // of 125, it covers 200..375.
            int minFrequencyHz = targeted
                    ? Math.max(request.minFrequencyHz,
                    request.activeTargetFrequencyHz
                            - request.activeTargetFrequencyToleranceHz)
                    : request.minFrequencyHz;
            int maxFrequencyHz = targeted
                    ? Math.min(request.maxFrequencyHz,
                    request.activeTargetFrequencyHz
                            + request.activeTargetFrequencyToleranceHz)
                    : request.maxFrequencyHz;
            long nativeStart = elapsedClock.getAsLong();
            nativeOutput = nativeBridge.decode(capture.samples, capture.sampleRate,
                    mode.protocol, minFrequencyHz, maxFrequencyHz,
                    // Targeted passes narrow the band and set the active-signal
                    // hint; untargeted passes request the full-band pass.
                    2, !targeted, recoveryBudgetMillis, targeted,
                    captured.captureStartMillis,
                    targeted ? request.targetedDtCenterMillis
                            : request.globalDtCenterMillis,
                    targeted ? request.targetedDtToleranceMillis
                            : request.globalDtToleranceMillis,
                    request.knownCallsigns, request.apHypotheses,
                    request.myCallsign);
            // Recovery time is recorded for targeted and untargeted passes alike.
            nativeMillis = elapsedClock.getAsLong() - nativeStart;
            recoveryBudget.observeRecovery(mode, nativeMillis);
        }
        long parseStart = elapsedClock.getAsLong();
        DecodeWindow parsed = FtxDecoderParser.parse(nativeOutput, mode,
                captured.captureStartMillis);
        long parseMillis = elapsedClock.getAsLong() - parseStart;
        // At most one of the two attempted flags can be true, chosen by targeting. deadlineMillis
        // is reported for every late pass, while the decision time goes only to the slot matching
        // the targeting and the budget goes only to the full-band slot.
        boolean targetedFallbackAttempted = targeted && attempted;
        boolean fullRecoveryAttempted = !targeted && attempted;
        return new Result(parsed, nativeMillis, parseMillis,
                targetedFallbackAttempted, deadlineMillis,
                targeted ? decisionMillis : -1L,
                fullRecoveryAttempted,
                !targeted ? recoveryBudgetMillis : 0,
                !targeted ? decisionMillis : -1L);
    }

    String recoveryBudgetSummary(DigitalMode mode) {
        return recoveryBudget.summary(mode);
    }

    /**
     * With a response decode budget of 2000 ms and a 700 ms targeted reserve, 2000 - 700 - 200
     * gives 1100 ms. When the result falls below 250, as in 900 - 700 - 200 = 0, the floor returns
     * 250.
     */
    static int fullBandBudgetMillis(DigitalMode mode, long pttLeadMillis) {
        long guardMillis = 200L;
        long available = ModeTiming.responseDecodeBudgetMillis(mode,
                pttLeadMillis) - ModeTiming.targetedFallbackReserveMillis(mode)
                - guardMillis;
        return (int) Math.max(250L, available);
    }

    /**
     * Counts only tasks waiting in the queue, not one already running on the decode thread.
     */
    int queuedWorkCount() {
        return executor.getQueue().size();
    }

    @Override
    public void close() {
        // shutdownNow interrupts the running task and discards queued ones, so their onComplete
        // callbacks never run; any later submit is rejected by the executor.
        executor.shutdownNow();
    }

    /**
     * Splits both outputs on any line break, puts full-band rows first, keeps exact duplicates
     * once in first-seen order and drops blank rows. For example, "a\nb" and "b\r\nc" give
     * "a\nb\nc", and either input may be null.
     */
    static String mergeNativeOutput(String fullBand, String targeted) {
        LinkedHashSet<String> rows = new LinkedHashSet<>();
        if (fullBand != null) rows.addAll(Arrays.asList(fullBand.split("\\R")));
        if (targeted != null) rows.addAll(Arrays.asList(targeted.split("\\R")));
        rows.remove("");
        return String.join("\n", rows);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * PriorityBlockingQueue takes the smallest task by this ordering first.
     */
    private static final class DecodeTask implements Runnable,
            Comparable<DecodeTask> {
        private final CapturedWindow captured;
        private final long sequence;
        private final Consumer<CapturedWindow> onComplete;

        DecodeTask(CapturedWindow captured, long sequence,
                   Consumer<CapturedWindow> onComplete) {
            this.captured = captured;
            this.sequence = sequence;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            onComplete.accept(captured);
        }

        @Override
        public int compareTo(DecodeTask other) {
            // A lower DecodeWorkPolicy.priority value runs first, comparing non-early work against
            // early work. Ties go to the earlier captureStartMillis and then to the lower
            // sequence, so two tasks compare equal only when they are the same submission.
            int priority = Integer.compare(
                    DecodeWorkPolicy.priority(captured.stage != DecodeStage.EARLY),
                    DecodeWorkPolicy.priority(
                            other.captured.stage != DecodeStage.EARLY));
            if (priority != 0) return priority;
            int age = Long.compare(captured.captureStartMillis,
                    other.captured.captureStartMillis);
            return age != 0 ? age : Long.compare(sequence, other.sequence);
        }
    }
}
