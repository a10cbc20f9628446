/*
 * Runs a self-contained FT8/FT4 audio test suite that encodes messages to 48 kHz PCM with the
 * native encoder, decodes them back with the native decoder, and records pass/fail results without
 * playing any audio. runSuite loops over every mode and TX parity. For each pair, runConfiguration
 * builds an AudioWindowPlan and checks its timing, then runs loopback, padded-capture,
 * live-pipeline, impairment, clock-sweep and unsynchronized-signal cases. All these methods share
 * one set of counters and one transcript. check throws AssertionError on the first false
 * condition, which ends that configuration and counts as one failure. runAll creates a fresh
 * instance, so counts never carry over between runs.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Native FT8/FT4 audio simulation.
 *
 * <p>Encodes PCM with {@link NativeDecoder#generateTxPcm} and decodes it with
 * {@link NativeDecoder#decodePcm}, including RX buffers zero-padded after the decode
 * decision. No Android {@code AudioTrack} is opened.
 */
final class NativeAudioOperationSimulator {
    /**
     * Immutable result of one suite run, built once at the end of runSuite from the simulator's
     * counters and transcript text.
     */
    static final class Report {
        final int configurations;
        final int impairmentCases;
        final int assertions;
        final int failures;
        final int decodeCases;
        final long totalDecodeMillis;
        final long maxDecodeMillis;
        final String transcript;

        Report(int configurations, int impairmentCases, int assertions,
               int failures, int decodeCases, long totalDecodeMillis,
               long maxDecodeMillis, String transcript) {
            this.configurations = configurations;
            this.impairmentCases = impairmentCases;
            this.assertions = assertions;
            this.failures = failures;
            this.decodeCases = decodeCases;
            this.totalDecodeMillis = totalDecodeMillis;
            this.maxDecodeMillis = maxDecodeMillis;
            this.transcript = transcript;
        }

        /**
         * A run passes only when no configuration threw; the number of assertions made does not
         * matter.
         */
        boolean passed() {
            return failures == 0;
        }

        /**
         * One-line result of the form "PASS · native audio · N configurations · ..." ending with
         * the rounded average and maximum decode times.
         */
        String summary() {
            return (passed() ? "PASS" : "FAIL")
                    + " · native audio · " + configurations + " configurations"
                    + " · " + impairmentCases + " impairments"
                    + " · " + assertions + " assertions"
                    + " · " + failures + " failures"
                    + " · decode avg/max " + averageDecodeMillis() + "/"
                    + maxDecodeMillis + "ms";
        }

        long averageDecodeMillis() {
            // The zero check avoids dividing by zero when no decode ran. Otherwise the average is
            // rounded to the nearest millisecond, e.g. 250 ms over 3 cases is 83.33, which gives
            // 83.
            return decodeCases == 0 ? 0L : Math.round(totalDecodeMillis / (double) decodeCases);
        }
    }

    /**
     * Outgoing message the operator W0SIM transmits. It is only checked by the TX loopback decode.
     */
    private static final String TX_MESSAGE = "K1ABC W0SIM -10";
    /**
     * Remote reply. Later checks expect it to decode as an R_SIGNAL_REPORT from K1ABC addressed to
     * W0SIM.
     */
    private static final String RX_MESSAGE = "W0SIM K1ABC R-08";
    /**
     * Tone used for both encoded messages. decodeAndCheck accepts a decoded frequency only within
     * ±10 Hz of it.
     */
    private static final int AUDIO_FREQUENCY_HZ = 1500;
    /** CAT PTT lead used for the response budget calculations. */
    private static final long CAT_PTT_LEAD_MILLIS = 150L;

    /**
     * Shared by every case method. check increments assertions, and the decode helpers add to
     * decodeCases and both timing totals. failures is raised only in runConfiguration's catch
     * block.
     */
    private final StringBuilder transcript = new StringBuilder();
    private int configurations;
    private int assertions;
    private int failures;
    private int decodeCases;
    private int impairmentCases;
    private long totalDecodeMillis;
    private long maxDecodeMillis;

    /**
     * Each call uses a new simulator, so counters and transcript start empty.
     */
    static Report runAll() {
        return new NativeAudioOperationSimulator().runSuite();
    }

    private Report runSuite() {
        line("NATIVE AUDIO ENCODE/DECODE AND WINDOW REVIEW");
        line("Production JNI: generateTxPcm + decodePcm · 48 kHz · no AudioTrack output");

        // Runs one configuration per mode and TX parity pair, so configurations ends as the
        // product of the two enum sizes.
        for (DigitalMode mode : DigitalMode.values()) {
            for (SlotParity txSlot : SlotParity.values()) {
                configurations++;
                runConfiguration(mode, txSlot);
            }
        }

        line(failures == 0
                ? "AUDIO/WINDOW COVERAGE PASSED"
                : "AUDIO/WINDOW COVERAGE FAILED");
        line("Configurations: " + configurations);
        line("Impairment cases: " + impairmentCases);
        line("Assertions: " + assertions);
        line("Failures: " + failures);
        line("Decode cases: " + decodeCases);
        // Same rounding as Report.averageDecodeMillis, repeated here because the Report does not
        // exist yet.
        line("Decode average/max: " + (decodeCases == 0 ? 0L
                : Math.round(totalDecodeMillis / (double) decodeCases))
                + "/" + maxDecodeMillis + "ms");
        return new Report(configurations, impairmentCases, assertions, failures, decodeCases,
                totalDecodeMillis, maxDecodeMillis, transcript.toString());
    }

    /**
     * Runs every check for one mode and parity inside one try block. The first failing check or
     * any other Throwable skips the rest of the configuration, adds exactly one failure and writes
     * a FAIL line. The remaining configurations still run.
     */
    private void runConfiguration(DigitalMode mode, SlotParity txSlot) {
        line("");
        line(mode.label + " · TX " + txSlot.label + " · RX " + txSlot.opposite().label);
        try {
            // Uses a fixed request time instead of the wall clock so the plan is the same on every
            // run. It is one millisecond past the start of slot 200, e.g. 3,000,001 ms for a
            // 15,000 ms slot.
            long txRequest = mode.slotMillis * 200L + 1L; // lint:allow-unsynchronized-arithmetic — deterministic TX-slot simulation.
            AudioWindowPlan plan = new AudioWindowPlan(mode, txSlot, txRequest);

            // The plan must put TX in the requested parity and RX in the opposite one.
            checkEquals(txSlot, SlotParity.at(plan.transmitStartMillis, mode), "TX slot parity");
            checkEquals(txSlot.opposite(), SlotParity.at(plan.receiveStartMillis, mode),
                    "RX slot parity");
            check(plan.receiveReadyBeforeRemoteWaveform(),
                    "CAT RX is ready before remote waveform");
            check(plan.completeWaveformBeforeDecode(),
                    "RX decision includes complete waveform and clock margin");
            check(plan.decodeBeforeNextTransmit(),
                    "RX decode decision precedes next same-parity TX slot");

            // Decodes the operator's own waveform at the TX slot start, so any encoder or decoder
            // mismatch shows up before the RX cases run.
            short[] txPcm = encodeAndCheck(mode, plan, TX_MESSAGE, "TX");
            decodeAndCheck(mode, plan.transmitStartMillis, txPcm, TX_MESSAGE, "TX loopback");

            short[] rxPcm = encodeAndCheck(mode, plan, RX_MESSAGE, "RX");
            // Simulates a receiver that hands audio to the decoder at the decision point. Samples
            // after that point are zeroed, but the buffer keeps its full slot length.
            short[] capturedRxPcm = paddedCaptureAtDecision(rxPcm, plan.receiveDecisionSample());
            checkEquals(plan.slotSampleCount(), capturedRxPcm.length,
                    "RX capture remains full-slot padded PCM");
            check(allZeroAfter(capturedRxPcm, plan.receiveDecisionSample()),
                    "RX capture is zero-padded after decode decision");
            DecodedSpot received = decodeAndCheck(mode, plan.receiveStartMillis, capturedRxPcm,
                    RX_MESSAGE, "RX decision window");
            // The parity comes from the receive start passed to the parser. It must match the
            // remote station's TX parity, which is the opposite of ours.
            checkEquals(txSlot.opposite(), received.txSlotParity,
                    "Decoded RX message retains remote TX parity");
            checkEquals("K1ABC", received.callsign, "Decoded RX message identifies remote station");
            checkEquals("W0SIM", received.addressedCallsign,
                    "Decoded RX message is addressed to operator");
            checkEquals(FtxMessageType.R_SIGNAL_REPORT, received.messageType(),
                    "Decoded RX payload type is exact");

            // The live pipeline and impairments run for both parities. The clock sweep and
            // unsynchronized cases depend only on the mode, so they run once per mode, in the EVEN
            // configuration.
            runLiveDecodePipeline(mode, plan, rxPcm);
            runImpairments(mode, plan, rxPcm);
            if (txSlot == SlotParity.EVEN) runClockOffsetSweep(mode, plan, rxPcm);
            if (txSlot == SlotParity.EVEN) runUnsynchronizedSignals(mode, plan);

            // Reached only if no check in this configuration threw. The RX margin is how long CAT
            // RX was ready before the remote waveform began.
            line("PASS · samples=" + txPcm.length
                    + " · waveform=" + plan.waveformStartSample()
                    + ".." + plan.waveformEndSample()
                    + " · decision=" + plan.receiveDecisionSample()
                    + " · RX margin=" + (plan.remoteWaveformStartMillis
                    - plan.catRxReadyMillis) + "ms");
        } catch (Throwable ex) {
            // A Throwable other than AssertionError may carry no message, in which case the line
            // reads "FAIL · null".
            failures++;
            line("FAIL · " + ex.getMessage());
        }
    }

    /**
     * Chains the early, final, late-deep and targeted decoder passes and checks that the
     * response is decoded within the budget before the next PTT deadline.
     */
    private void runLiveDecodePipeline(DigitalMode mode, AudioWindowPlan plan,
                                       short[] cleanRxPcm) {
        // Converts decode points in milliseconds to sample indices at 48 kHz, e.g. a 12,000 ms
        // point gives sample 576,000. The long arithmetic keeps the product from overflowing
        // before the cast.
        short[] earlyPcm = paddedCaptureAtDecision(cleanRxPcm,
                (int) (mode.earlyDecodeMillis * 48_000L / 1_000L));
        short[] finalPcm = paddedCaptureAtDecision(cleanRxPcm, plan.receiveDecisionSample());
        short[] latePcm = paddedCaptureAtDecision(cleanRxPcm,
                (int) (mode.lateDecodeMillis() * 48_000L / 1_000L));
        // Newline-separated callsigns handed to every advanced decode call, alongside the operator
        // callsign W0SIM.
        String knownCallsigns = "W0SIM\nK1ABC";

        long beforeEarly = System.nanoTime();
        // The early, final and deep calls differ only in the capture, the pass number (0, 1, 2),
        // the boolean after it, and the time budget. The band and the other arguments are the same
        // in all three.
        String earlyOutput = NativeDecoder.decodePcmAdvanced(earlyPcm, 48_000,
                mode.protocol, 200,
                3_000, 0,
                false, DecodeWorkPolicy.earlyDecodeBudgetMillis(mode), false,
                plan.receiveStartMillis, 0,
                2_500, knownCallsigns, "", "W0SIM");
        // Every timed pass goes through recordDecodeDuration, so live-pipeline passes also count
        // toward the suite's decode average and maximum.
        long earlyMillis = recordDecodeDuration(beforeEarly);

        // Full-band budget for the final pass, derived from the mode and the 150 ms CAT PTT lead.
        int finalBudget = FtxDecodeEngine.fullBandBudgetMillis(mode, CAT_PTT_LEAD_MILLIS);
        long beforeFinal = System.nanoTime();
        String finalOutput = NativeDecoder.decodePcmAdvanced(finalPcm, 48_000,
                mode.protocol, 200,
                3_000, 1,
                true, finalBudget, false, plan.receiveStartMillis,
                0, 2_500,
                knownCallsigns, "", "W0SIM");
        long finalMillis = recordDecodeDuration(beforeFinal);
        check(earlyOutput != null, mode.label + " live early decode returns output");
        check(finalOutput != null, mode.label + " live final decode returns output");

        // Times are measured from the final decision: the full-band pass may queue behind
        // the early pass, and the deep pass starts no earlier than the late capture.
        long earlyLeadMillis = mode.decodeDecisionMillis - mode.earlyDecodeMillis;
        long fullBandQueueMillis = Math.max(0L, earlyMillis - earlyLeadMillis);
        long responseBudget = ModeTiming.responseDecodeBudgetMillis(mode, CAT_PTT_LEAD_MILLIS);
        long deepStart = mode.lateDecodeMillis() - mode.decodeDecisionMillis;
        // The deep pass cannot start before the late capture is ready, nor before the queued final
        // pass finishes. E.g. if the late point is 1,000 ms after the decision but queue plus
        // final is 1,400 ms, the deep pass starts at 1,400 ms.
        deepStart = Math.max(deepStart, fullBandQueueMillis + finalMillis);
        DecodeRecoveryBudget recoveryBudget = new DecodeRecoveryBudget();
        recoveryBudget.observeFullBand(mode, finalMillis);
        // Whatever is left of the response budget after deepStart is offered to the recovery
        // budget. That budget has already observed the final pass's runtime and returns the
        // deep-pass limit.
        int deepBudget = recoveryBudget.recoveryBudgetMillis(mode, responseBudget - deepStart);
        // If the deep pass is left with less than 250 ms, this check stops the configuration
        // before the deep decode runs.
        check(deepBudget >= 250,
                mode.label + " late window retains a bounded deep-decode budget");
        long beforeDeep = System.nanoTime();
        String lateOutput = NativeDecoder.decodePcmAdvanced(latePcm, 48_000,
                mode.protocol, 200,
                3_000, 2,
                true, deepBudget, false, plan.receiveStartMillis,
                0, 2_500,
                knownCallsigns, "", "W0SIM");
        long deepMillis = recordDecodeDuration(beforeDeep);
        // Time from the decode decision until the deep pass's output is available. This is what
        // must fit before the next PTT.
        long responseRuntime = deepStart + deepMillis;

        // The final and deep outputs are parsed together, so the response counts as found if
        // either pass decoded it.
        DecodeWindow combined = FtxDecoderParser.parse(
                mergeDecodeOutput(finalOutput, lateOutput), mode, plan.receiveStartMillis);
        DecodedSpot response = findMessage(combined.spots, RX_MESSAGE);
        check(response != null, mode.label
                + " live final and late-deep pipeline decodes the response");

        // The early result is only reported in the log line. No check requires the early pass to
        // find the response.
        DecodeWindow early = FtxDecoderParser.parse(earlyOutput, mode, plan.receiveStartMillis);
        line("LIVE PIPELINE · mode=" + mode.label
                + " early=" + earlyMillis + "ms final=" + finalMillis
                + "ms lateReady=" + (mode.lateDecodeMillis()
                - mode.decodeDecisionMillis)
                + "ms deep=" + deepMillis
                + "ms deepBudget=" + deepBudget
                + "ms fullBudget=" + finalBudget
                + "ms queuedBehindEarly=" + fullBandQueueMillis
                + "ms actionable=" + responseRuntime
                + "ms PTT-budget=" + responseBudget
                + "ms earlyDecoded="
                + (findMessage(early.spots, RX_MESSAGE) != null));

        // The whole chain, including any wait behind the early pass, must fit the response budget,
        // or the configuration fails here.
        check(responseRuntime <= responseBudget,
                mode.label + " live decode pipeline completes before next PTT deadline; runtime="
                        + responseRuntime + "ms budget=" + responseBudget + "ms");

        // Narrow targeted pass around the response frequency on the late capture.
        long beforeTargeted = System.nanoTime();
        // Searches the late capture over a 150 Hz span centred on the 1,500 Hz tone, with the same
        // deep budget. The result is checked on its own, not merged with the other passes.
        String targetedOutput = NativeDecoder.decodePcmAdvanced(latePcm, 48_000,
                mode.protocol, 1_425, 1_575, 2,
                false, deepBudget, true, plan.receiveStartMillis,
                0, 2_500,
                knownCallsigns, "", "W0SIM");
        long targetedMillis = recordDecodeDuration(beforeTargeted);
        check(findMessage(FtxDecoderParser.parse(targetedOutput, mode,
                        plan.receiveStartMillis).spots, RX_MESSAGE) != null,
                mode.label + " forced narrow targeted fallback decodes the response");
        // Assumes the targeted pass could start at the same time as the deep pass, so it is held
        // to the same response budget.
        check(deepStart + targetedMillis <= responseBudget,
                mode.label + " forced targeted fallback also fits the PTT budget; runtime="
                        + (deepStart + targetedMillis) + "ms budget=" + responseBudget + "ms");
        line("TARGETED FALLBACK · mode=" + mode.label
                + " lateStart=" + deepStart + "ms targeted="
                + targetedMillis + "ms combined=" + (deepStart + targetedMillis)
                + "ms PTT-budget=" + responseBudget + "ms");

        // A targeted pass starting later than the next deadline minus its reserve is rejected.
        long nextResponseDeadline = ModeTiming.nextResponsePttDeadline(
                mode, plan.receiveStartMillis, CAT_PTT_LEAD_MILLIS);
        long targetedReserve = ModeTiming.targetedFallbackReserveMillis(mode);
        // Latest accepted start for a targeted pass. E.g. with a 30,000 ms deadline and a 1,000 ms
        // reserve it is 29,000 ms, so 29,001 ms must be refused.
        long acceptedTargetedStart = nextResponseDeadline - targetedReserve;
        check(!ModeTiming.canRunTargetedFallback(mode, plan.receiveStartMillis,
                        acceptedTargetedStart + 1L, CAT_PTT_LEAD_MILLIS),
                mode.label + " targeted fallback guard rejects an over-budget start");
        line("TARGETED GUARD · mode=" + mode.label
                + " reserve=" + targetedReserve + "ms lateStartRejected=true");

        // A positive clock offset delays the whole signal; the late capture must still
        // recover it.
        int lateOffset = mode == DigitalMode.FT8 ? 800 : 1_200;
        // The shift delays the whole signal and drops samples pushed past the end. The capture is
        // then cut at the late decode point instead of the normal decision point.
        short[] lateSkewPcm = paddedCaptureAtDecision(shift(cleanRxPcm, millisToSamples(lateOffset)),
                (int) (mode.lateDecodeMillis() * 48_000L / 1_000L));
        long beforeSkew = System.nanoTime();
        String skewOutput = NativeDecoder.decodePcmAdvanced(lateSkewPcm, 48_000,
                mode.protocol, 200,
                3_000, 2,
                true, deepBudget, false, plan.receiveStartMillis,
                0, 2_500,
                knownCallsigns, "", "W0SIM");
        long skewMillis = recordDecodeDuration(beforeSkew);
        check(findMessage(FtxDecoderParser.parse(skewOutput, mode, plan.receiveStartMillis).spots,
                        RX_MESSAGE) != null,
                mode.label + " extended late capture decodes positive DT " + lateOffset + "ms");
        line("POSITIVE DT · mode=" + mode.label + " offset=+" + lateOffset
                + "ms primaryCapture=" + mode.decodeDecisionMillis
                + "ms lateCapture=" + mode.lateDecodeMillis() + "ms decode="
                + skewMillis + "ms");

        // FT8 only: deep pass on the longer receive-only capture, budgeted with the recovery cap.
        if (mode == DigitalMode.FT8) {
            short[] receiveOnlyPcm = paddedCaptureAtDecision(cleanRxPcm,
                    (int) (mode.receiveOnlyLateDecodeMillis() * 48_000L / 1_000L));
            int receiveOnlyBudget = DecodeRecoveryBudget.recoveryCapMillis(mode);
            long beforeReceiveOnly = System.nanoTime();
            String receiveOnlyOutput = NativeDecoder.decodePcmAdvanced(receiveOnlyPcm, 48_000,
                    mode.protocol, 200,
                    3_000, 2,
                    true, receiveOnlyBudget, false, plan.receiveStartMillis,
                    0, 2_500,
                    knownCallsigns, "", "W0SIM");
            long receiveOnlyMillis = recordDecodeDuration(beforeReceiveOnly);
            check(findMessage(FtxDecoderParser.parse(receiveOnlyOutput, mode,
                            plan.receiveStartMillis).spots, RX_MESSAGE) != null,
                    "FT8 14.7s receive-only deep pass decodes the response");
            // The receive-only capture point must still fall inside the RX slot, not spill into
            // the next one.
            check(mode.receiveOnlyLateDecodeMillis() < mode.slotMillis,
                    "FT8 14.7s receive-only capture stays inside its RX slot");
            line("RECEIVE-ONLY DEEP · mode=FT8 capture="
                    + mode.receiveOnlyLateDecodeMillis() + "ms decode="
                    + receiveOnlyMillis + "ms budget=" + receiveOnlyBudget
                    + "ms immediateTx=false nextEarlyDeadline="
                    + (mode.slotMillis + mode.earlyDecodeMillis) + "ms");
        }
    }

    /**
     * Mixes three stations with independent clock offsets into one receive slot and checks
     * each decoded DT, then decodes one station over a series of drifting clock offsets and
     * checks the resulting timing-health warnings.
     */
    private void runUnsynchronizedSignals(DigitalMode mode, AudioWindowPlan plan) {
        // Three messages on well-separated tones, each shifted by its own clock offset, all
        // addressed to W0SIM.
        String[] messages = {"W0SIM K1EAR -12", "W0SIM W1MID R-08", "W0SIM W9XYZ FN31"};
        int[] frequencies = {850, 1_550, 2_350};
        int[] offsetsMillis = mode == DigitalMode.FT8
                ? new int[] {-1_100, 300, 1_150}
                : new int[] {-450, 125, 700};
        short[][] components = new short[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            short[] standard = NativeDecoder.generateTxPcm(messages[i], mode.protocol, frequencies[i]);
            // Each station is shifted before mixing, so each carries its own DT into the pileup.
            components[i] = shift(standard, millisToSamples(offsetsMillis[i]));
        }
        impairmentCases++;
        // A 0.28 gain keeps three full-scale components from clipping: 3 × 32,767 × 0.28 is about
        // 27,524.
        DecodeWindow pileup = decodeWindow(mode, plan.receiveStartMillis,
                mixMany(0.28, components), "three-station unsynchronized pileup");
        ArrayList<Double> offsets = new ArrayList<>();
        for (int i = 0; i < messages.length; i++) {
            DecodedSpot spot = findMessage(pileup.spots, messages[i]);
            // A missing spot fails here before the dereference on the next line can throw
            // NullPointerException.
            check(spot != null, mode.label + " unsynchronized pileup decodes " + messages[i]);
            check(Math.abs(spot.audioFrequency - frequencies[i]) <= 10,
                    mode.label + " unsynchronized pileup retains frequency for " + messages[i]);
            checkDt(mode, spot, offsetsMillis[i], "unsynchronized pileup " + messages[i]);
            offsets.add(spot.timeOffset);
        }
        // All three DT values must be analysed, and at least two of them must raise timing
        // warnings.
        DecodeTimingHealth.Snapshot pileupHealth = DecodeTimingHealth.analyze(offsets, 0.40);
        checkEquals(3, pileupHealth.count, "Unsynchronized pileup contributes all DT samples");
        check(pileupHealth.warningCount >= 2,
                "Unsynchronized pileup identifies independently off-clock stations");
        line("UNSYNC PILEUP · mode=" + mode.label + " signals=3 offsets="
                + java.util.Arrays.toString(offsetsMillis) + " frequencies="
                + java.util.Arrays.toString(frequencies) + " "
                + pileupHealth.diagnosticSummary());

        // Each window starts two slots after the previous one; the offsets rise and then
        // fall back.
        int[] jitterDriftMillis = mode == DigitalMode.FT8
                ? new int[] {-900, -450, 50, 550, 1_050, 650, 150}
                : new int[] {-650, -200, 25, 250, 600, 375, 100};
        ArrayList<Double> driftOffsets = new ArrayList<>();
        // The sentinels mark that there is no previous window yet. The ordering check only runs
        // once a previous window exists.
        int previousDriftMillis = Integer.MIN_VALUE;
        double previousDecodedOffset = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < jitterDriftMillis.length; i++) {
            impairmentCases++;
            int drift = jitterDriftMillis[i];
            short[] base = NativeDecoder.generateTxPcm(RX_MESSAGE, mode.protocol,
                    AUDIO_FREQUENCY_HZ);
            // Each window moves forward by two slots, e.g. window index 3 starts six slots after
            // the receive start. This keeps every window on the same parity.
            long quietCaptureStart = plan.receiveStartMillis
                    + mode.slotMillis * (2L * i);
            short[] driftingComponent = shift(base, millisToSamples(drift));
            DecodeWindow driftWindow = decodeWindow(mode, quietCaptureStart, driftingComponent,
                    "unsynchronized drift/jitter window " + (i + 1) + " "
                            + String.format(Locale.US, "%+dms", drift));
            DecodedSpot driftSpot = findMessage(driftWindow.spots, RX_MESSAGE);
            check(driftSpot != null, mode.label + " drift/jitter window decodes at "
                    + drift + "ms");
            checkDt(mode, driftSpot, drift, "drift/jitter window " + (i + 1));
            // The decoded DT must rise only when the simulated offset rises. Falling steps such as
            // 1,050 to 650 ms are not checked.
            if (previousDriftMillis != Integer.MIN_VALUE && drift > previousDriftMillis) {
                check(driftSpot.timeOffset > previousDecodedOffset,
                        mode.label + " DT follows increasing simulated clock displacement");
            }
            previousDriftMillis = drift;
            previousDecodedOffset = driftSpot.timeOffset;
            driftOffsets.add(driftSpot.timeOffset);
        }
        // Every window must contribute a DT sample, and at least two of them must produce
        // warnings.
        DecodeTimingHealth.Snapshot driftHealth = DecodeTimingHealth.analyze(driftOffsets, 0.50);
        checkEquals(jitterDriftMillis.length, driftHealth.count,
                "Drift/jitter series contributes every DT sample");
        check(driftHealth.warningCount >= 2,
                "Drift/jitter series raises repeated off-clock warnings");
        line("UNSYNC SERIES · mode=" + mode.label + " windows="
                + jitterDriftMillis.length + " offsets="
                + java.util.Arrays.toString(jitterDriftMillis) + " "
                + driftHealth.diagnosticSummary());
    }

    /**
     * Compares a decoded DT in seconds with an expected offset in milliseconds. E.g. an expected
     * 300 ms and a decoded 0.41 s give an error of 0.11 s, which passes FT8's 0.25 s tolerance but
     * fails the other mode's 0.12 s.
     */
    private void checkDt(DigitalMode mode, DecodedSpot spot, int expectedMillis,
                         String label) {
        double expectedSeconds = expectedMillis / 1_000.0;
        double error = Math.abs(spot.timeOffset - expectedSeconds);
        double maximum = mode == DigitalMode.FT8 ? 0.25 : 0.12;
        check(error <= maximum, mode.label + " " + label + " reports accurate DT; expected="
                + expectedMillis + "ms actual=" + spot.timeOffset + "s error=" + error + "s");
    }

    /**
     * Rounds to the nearest sample, e.g. -1,100 ms gives -52,800. The int product stays in range
     * for offsets up to about ±44,739 ms, far beyond those used here.
     */
    private static int millisToSamples(int millis) {
        return (int) Math.round(48_000 * millis / 1_000.0);
    }

    /**
     * Shifts one decodable full-slot message across a clock-offset range. Offsets inside
     * the required core must decode; any decoded offset must report an accurate DT.
     */
    private void runClockOffsetSweep(DigitalMode mode, AudioWindowPlan plan, short[] cleanPcm) {
        // FT8 sweeps -2,500..+2,500 ms in 250 ms steps, which is 21 cases. The other mode sweeps
        // -1,000..+1,000 ms in 125 ms steps, which is 17 cases.
        int rangeMillis = mode == DigitalMode.FT8 ? 2_500 : 1_000;
        int stepMillis = mode == DigitalMode.FT8 ? 250 : 125;
        // Only offsets inside this core must decode. For the non-FT8 mode the core is not
        // symmetric: -500..+750 ms.
        int requiredFirst = mode == DigitalMode.FT8 ? -1_250 : -500;
        int requiredLast = mode == DigitalMode.FT8 ? 1_250 : 750;
        int decoded = 0;
        int cases = 0;
        double worstDtError = 0.0;
        // Every sweep step counts as an impairment case, whether or not it decodes.
        for (int offset = -rangeMillis; offset <= rangeMillis; offset += stepMillis) {
            impairmentCases++;
            cases++;
            short[] clockShifted = shift(cleanPcm, (int) Math.round(48_000 * offset / 1_000.0));
            DecodeWindow window = decodeWindow(mode, plan.receiveStartMillis, clockShifted,
                    "clock sweep " + String.format(Locale.US, "%+dms", offset));
            DecodedSpot spot = findMessage(window.spots, RX_MESSAGE);
            boolean requiredResult = offset >= requiredFirst && offset <= requiredLast;
            if (requiredResult) {
                check(spot != null, mode.label + " decodes recoverable DT " + offset + "ms");
            }
            // Offsets outside the core may fail to decode. If they do decode, their DT is still
            // held to the mode's tolerance.
            if (spot != null) {
                decoded++;
                double expected = offset / 1_000.0;
                double error = Math.abs(spot.timeOffset - expected);
                worstDtError = Math.max(worstDtError, error);
                double tolerance = mode == DigitalMode.FT8 ? 0.25 : 0.12;
                check(error <= tolerance, mode.label + " reports accurate DT at "
                        + offset + "ms; error=" + error);
            }
        }
        line("CLOCK SWEEP · mode=" + mode.label + " range=±" + rangeMillis + "ms"
                + " step=" + stepMillis + "ms decoded=" + decoded + "/" + cases
                + " requiredCore=" + requiredFirst + ".." + ("+" + requiredLast)
                + "ms worstDtError="
                + String.format(Locale.US, "%.3fs", worstDtError));
    }

    /**
     * Each case raises impairmentCases before it runs, so a case that throws is still counted.
     */
    private void runImpairments(DigitalMode mode, AudioWindowPlan plan, short[] cleanRxPcm) {
        impairmentCases++;
        decodeAndCheck(mode, plan.receiveStartMillis,
                attenuateAndNoise(cleanRxPcm, 0.60, 220, 5_370_206L),
                RX_MESSAGE, "attenuated noisy RX");

        impairmentCases++;
        // 4,800 samples is 100 ms at 48 kHz. The positive shift delays the signal and the negative
        // one below advances it.
        decodeAndCheck(mode, plan.receiveStartMillis, shift(cleanRxPcm, 4_800),
                RX_MESSAGE, "+100ms clock offset RX");

        impairmentCases++;
        decodeAndCheck(mode, plan.receiveStartMillis, shift(cleanRxPcm, -4_800),
                RX_MESSAGE, "-100ms clock offset RX");

        impairmentCases++;
        // 1.8× gain pushes peaks past the 16-bit range, and clamp saturates them.
        decodeAndCheck(mode, plan.receiveStartMillis, clipped(cleanRxPcm, 1.80),
                RX_MESSAGE, "clipped RX");

        impairmentCases++;
        short[] dropout = Arrays.copyOf(cleanRxPcm, cleanRxPcm.length);
        // Places the dropout at the midpoint of the planned waveform, e.g. 312,000 for a waveform
        // spanning 24,000..600,000.
        int dropoutStart = plan.waveformStartSample()
                + (plan.waveformEndSample() - plan.waveformStartSample()) / 2;
        int dropoutSamples = 240; // 5 ms at 48 kHz.
        // The Math.min bound keeps the fill inside the buffer if the dropout would run past its
        // end.
        Arrays.fill(dropout, dropoutStart,
                Math.min(dropout.length, dropoutStart + dropoutSamples), (short) 0);
        decodeAndCheck(mode, plan.receiveStartMillis, dropout,
                RX_MESSAGE, "5ms sample dropout RX");

        impairmentCases++;
        String secondMessage = "W0SIM W1AW -05";
        // Uses different tones from the 1,500 Hz default, so frequency is checked here instead of
        // through decodeAndCheck. A 0.46 gain keeps two full-scale signals under 32,767 (about
        // 30,146).
        short[] stationA = NativeDecoder.generateTxPcm(RX_MESSAGE, mode.protocol, 1_150f);
        short[] stationB = NativeDecoder.generateTxPcm(secondMessage, mode.protocol, 2_150f);
        short[] pileup = mix(stationA, stationB, 0.46);
        DecodeWindow pileupWindow = decodeWindow(mode, plan.receiveStartMillis, pileup,
                "two-signal pileup RX");
        DecodedSpot first = findMessage(pileupWindow.spots, RX_MESSAGE);
        DecodedSpot second = findMessage(pileupWindow.spots, secondMessage);
        check(first != null, "Two-signal pileup decodes primary message");
        check(second != null, "Two-signal pileup decodes secondary message");
        // Dereferencing first and second is only reached after both null checks pass, because a
        // failed check throws.
        check(first.audioFrequency >= 1_140 && first.audioFrequency <= 1_160,
                "Two-signal pileup retains primary frequency");
        check(second.audioFrequency >= 2_140 && second.audioFrequency <= 2_160,
                "Two-signal pileup retains secondary frequency");

        impairmentCases++;
        // An all-zero buffer of slot length must produce no spots at all.
        short[] silence = new short[cleanRxPcm.length];
        DecodeWindow silentWindow = decodeWindow(mode, plan.receiveStartMillis, silence,
                "silent negative control");
        check(silentWindow.spots.isEmpty(), "Silence cannot hallucinate an FT message");
        line("IMPAIRMENTS PASS · mode=" + mode.label + " parity=" + plan.transmitSlot.label
                + " noise=220 clock=±100ms clip=1.8 dropout=5ms pileup=2 silence-control=true");
    }

    /**
     * Encodes one message and checks that it fills exactly one slot, that its non-zero span starts
     * and ends within 10 ms inside the plan's waveform bounds, and that its peak is above 20,000.
     */
    private short[] encodeAndCheck(DigitalMode mode, AudioWindowPlan plan,
                                   String message, String label) {
        short[] pcm = NativeDecoder.generateTxPcm(message, mode.protocol, AUDIO_FREQUENCY_HZ);
        // If the encoder returns null this check throws before pcm.length is read.
        check(pcm != null, label + " encoder returns PCM");
        checkEquals(plan.slotSampleCount(), pcm.length,
                label + " PCM fills exactly one slot");
        // An all-zero buffer gives -1 from both helpers, which fails the start check.
        int first = firstNonZero(pcm);
        int last = lastNonZero(pcm);
        int toleranceSamples = 480; // 10 ms at 48 kHz.
        check(first >= plan.waveformStartSample()
                        && first <= plan.waveformStartSample() + toleranceSamples,
                label + " waveform begins at planned offset");
        check(last <= plan.waveformEndSample()
                        && last >= plan.waveformEndSample() - toleranceSamples,
                label + " waveform ends at planned offset");
        check(nonZeroPeak(pcm) > 20_000, label + " waveform has usable amplitude");
        return pcm;
    }

    /**
     * Decodes and requires the exact message at the 1,500 ms tone within ±10 Hz, so it suits only
     * cases built from the default frequency.
     */
    private DecodedSpot decodeAndCheck(DigitalMode mode, long captureStartMillis, short[] pcm,
                                       String expectedMessage, String label) {
        DecodeWindow window = decodeWindow(mode, captureStartMillis, pcm, label);
        DecodedSpot spot = findMessage(window.spots, expectedMessage);
        check(spot != null, label + " decodes exact message; summary=" + window.summary());
        check(spot.audioFrequency >= 1_490 && spot.audioFrequency <= 1_510,
                label + " retains audio frequency");
        return spot;
    }

    /**
     * Plain native decode with default settings. Each call counts as one decode case, is timed,
     * and is logged with its raw output folded onto one line.
     */
    private DecodeWindow decodeWindow(DigitalMode mode, long captureStartMillis, short[] pcm,
                                      String label) {
        long start = System.nanoTime();
        String raw = NativeDecoder.decodePcm(pcm, 48_000, mode.protocol);
        long nanos = System.nanoTime() - start;
        // Rounds to whole milliseconds, e.g. 1,499,999 ns gives 1 ms. The floor at zero keeps the
        // totals from ever decreasing.
        long millis = Math.max(0L, Math.round(nanos / 1_000_000.0));
        decodeCases++;
        totalDecodeMillis += millis;
        maxDecodeMillis = Math.max(maxDecodeMillis, millis);
        check(raw != null, label + " decoder returns non-null output");
        DecodeWindow window = FtxDecoderParser.parse(raw, mode, captureStartMillis);
        line("AUDIO CASE · " + label + " · decode=" + millis + "ms · spots="
                + window.spots.size() + " · " + compact(raw));
        return window;
    }

    /**
     * Same bookkeeping as decodeWindow, for advanced decodes timed by the caller.
     */
    private long recordDecodeDuration(long startedNanos) {
        long millis = Math.max(0L, Math.round((System.nanoTime() - startedNanos) / 1_000_000.0));
        decodeCases++;
        totalDecodeMillis += millis;
        maxDecodeMillis = Math.max(maxDecodeMillis, millis);
        return millis;
    }

    /**
     * A null or blank output adds nothing. Otherwise the two outputs are joined on a newline, so
     * the parser sees both sets of lines.
     */
    private static String mergeDecodeOutput(String first, String second) {
        String left = first == null ? "" : first.trim();
        String right = second == null ? "" : second.trim();
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        return left + "\n" + right;
    }

    /**
     * Returns the first spot whose message matches, ignoring case, or null if none does. Null
     * lists and null entries are skipped.
     */
    private static DecodedSpot findMessage(List<DecodedSpot> spots, String expectedMessage) {
        if (spots == null) return null;
        for (DecodedSpot spot : spots) {
            if (spot != null && expectedMessage.equalsIgnoreCase(spot.message)) return spot;
        }
        return null;
    }

    /**
     * Returns -1 when every sample is zero.
     */
    private static int firstNonZero(short[] pcm) {
        for (int i = 0; i < pcm.length; i++) if (pcm[i] != 0) return i;
        return -1;
    }

    /**
     * Scans backwards, returning -1 when every sample is zero.
     */
    private static int lastNonZero(short[] pcm) {
        for (int i = pcm.length - 1; i >= 0; i--) if (pcm[i] != 0) return i;
        return -1;
    }

    private static int nonZeroPeak(short[] pcm) {
        int peak = 0;
        // The short is widened to int before Math.abs, so -32,768 yields 32,768 without overflow.
        for (short sample : pcm) peak = Math.max(peak, Math.abs(sample));
        return peak;
    }

    /**
     * Copies the buffer and zeroes it from the decision sample onward. A negative decision zeroes
     * the whole copy, and one at or past the end leaves the copy unchanged.
     */
    private static short[] paddedCaptureAtDecision(short[] txPcm, int decisionSample) {
        short[] capture = Arrays.copyOf(txPcm, txPcm.length);
        int start = Math.max(0, Math.min(decisionSample, capture.length));
        Arrays.fill(capture, start, capture.length, (short) 0);
        return capture;
    }

    /**
     * Negative start indices are treated as 0.
     */
    private static boolean allZeroAfter(short[] pcm, int decisionSample) {
        for (int i = Math.max(0, decisionSample); i < pcm.length; i++) {
            if (pcm[i] != 0) return false;
        }
        return true;
    }

    private static short[] attenuateAndNoise(short[] source, double gain,
                                             int peakNoise, long seed) {
        short[] result = new short[source.length];
        long state = seed;
        for (int i = 0; i < source.length; i++) {
            // Small LCG keeps the impairment repeatable.
            state = state * 6_364_136_223_846_793_005L + 1_442_695_040_888_963_407L; // lint:allow-unsynchronized-arithmetic — deterministic test-only noise generator.
            // The top 31 bits of the state are never negative. Taking them modulo 2p+1 gives
            // 0..2p, and subtracting p centres the result, e.g. -220..220 for a peak of 220.
            int signedUnit = (int) ((state >>> 33) % (2L * peakNoise + 1L)) - peakNoise;
            result[i] = clamp(source[i] * gain + signedUnit);
        }
        return result;
    }

    /**
     * A positive shift delays the audio: the start is zero-filled and the tail dropped. A negative
     * shift advances it: the head is dropped and the end zero-filled. Either way the length stays
     * the same. E.g. shifting a 720,000-sample buffer by 4,800 copies 715,200 samples to index
     * 4,800. A shift as long as the buffer or longer yields silence.
     */
    private static short[] shift(short[] source, int existingAudioShiftSamples) {
        short[] result = new short[source.length];
        if (existingAudioShiftSamples >= 0) {
            int count = Math.max(0, source.length - existingAudioShiftSamples);
            System.arraycopy(source, 0, result,
                    Math.min(existingAudioShiftSamples, result.length), count);
        } else {
            int sourceIndex = Math.min(-existingAudioShiftSamples, source.length);
            System.arraycopy(source, sourceIndex, result, 0, source.length - sourceIndex);
        }
        return result;
    }

    private static short[] clipped(short[] source, double gain) {
        short[] result = new short[source.length];
        // Scales every sample, and clamp saturates any value outside the 16-bit range.
        for (int i = 0; i < source.length; i++) result[i] = clamp(source[i] * gain);
        return result;
    }

    /**
     * The result is as long as the shorter input. Each pair of samples is summed as an int before
     * the gain is applied.
     */
    private static short[] mix(short[] left, short[] right, double gain) {
        int length = Math.min(left.length, right.length);
        short[] result = new short[length];
        for (int i = 0; i < length; i++) {
            result[i] = clamp((left[i] + right[i]) * gain);
        }
        return result;
    }

    /**
     * The result is as long as the shortest component. A null component makes it length 0, so the
     * summing loop never reads from it.
     */
    private static short[] mixMany(double gain, short[]... components) {
        if (components == null || components.length == 0) return new short[0];
        int length = Integer.MAX_VALUE;
        for (short[] component : components) {
            length = Math.min(length, component == null ? 0 : component.length);
        }
        short[] result = new short[Math.max(0, length)];
        for (int i = 0; i < result.length; i++) {
            double sum = 0.0;
            for (short[] component : components) sum += component[i];
            result[i] = clamp(sum * gain);
        }
        return result;
    }

    /**
     * Rounds first, then bounds the value, e.g. 40,000.4 becomes 32,767 and -40,000 becomes
     * -32,768.
     */
    private static short clamp(double value) {
        return (short) Math.max(Short.MIN_VALUE,
                Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    /**
     * Counts every assertion, passed or failed. The thrown AssertionError is caught only by
     * runConfiguration.
     */
    private void check(boolean condition, String message) {
        assertions++;
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Null-safe equality through equals. Both values are added to the message so a failure shows
     * what differed.
     */
    private void checkEquals(Object expected, Object actual, String message) {
        check(expected == null ? actual == null : expected.equals(actual),
                message + " (expected=" + expected + ", actual=" + actual + ")");
    }

    /**
     * Appends one newline-terminated line to the transcript copied into the Report.
     */
    private void line(String value) {
        transcript.append(value).append('\n');
    }

    private static String compact(String value) {
        // Folds multi-line decoder output onto one transcript line, separated by '|'. A null value
        // becomes an empty string.
        return value == null ? "" : value.trim().replace('\n', '|');
    }
}
