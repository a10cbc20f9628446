/*
 * Runs a self-checking suite of radio-operation scenarios against the application's parser,
 * station book, QSO controller, timing, spot and transmit-reservation classes, with only the radio
 * replaced by FakeRadio, and builds a pass/fail transcript. runSuite loops over every DigitalMode
 * and SlotParity pair. For each pair, runConfiguration runs the same ordered scenario list through
 * scenario(), which counts each scenario and turns a RuntimeException or AssertionError into one
 * recorded failure so the run continues. Most scenarios build their own Harness, which holds a
 * controller, a book and a fake radio, while the transcript, the counters and the
 * SimulatedLogLedger are shared by the whole run. Completions are logged through
 * Harness.maybeLogCompletion into that ledger, and auditLog checks the ledger's totals only after
 * every configuration has run. The final counts and transcript go into a Report, whose passed()
 * sets the exit status in main.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Operational simulation of FT8/FT4 QSO workflows, logging, mode timing and transmit reservation.
 *
 * <p>Only the radio is represented by a deterministic fake. Parsing, station tracking,
 * queue ranking, QSO state, retry state, mode timing and transmit reservation run through
 * the production classes.</p>
 */
final class OperationSimulator {
    /**
     * Operator callsign used in every decoded message, expected TX string and log record. Expected
     * literals such as "K1CALL KD0XYZ -12" embed it directly, so changing it also means changing
     * those literals.
     */
    private static final String MY_CALL = "KD0XYZ";
    /**
     * Operator grid given to every controller. hunterNormal expects it in the opening call, "K1ABC
     * KD0XYZ DM79LW", and setHunterPriority passes it as the operator's location context.
     */
    private static final String MY_GRID = "DM79LW";
    /**
     * Preparation lead passed to every ModeTiming boundary calculation, both by FakeRadio and by
     * lateScheduling. Because both use the same value, the radio schedule and the late-start
     * assertions agree on where the cutoff falls.
     */
    private static final long TX_PREPARE_LEAD_MILLIS = 400L;

    /**
     * Collects every line() call for the whole run. runSuite copies it into the Report, and main
     * prints it in one piece.
     */
    private final StringBuilder transcript = new StringBuilder();
    /**
     * Shared across every configuration and scenario, so the record and counter totals grow
     * through the run. Scenarios therefore compare against sizes captured just before they act,
     * never against absolute counts.
     */
    private final SimulatedLogLedger logLedger = new SimulatedLogLedger();
    /**
     * scenarioCount also goes into each Harness operation id. assertionCount rises on every
     * check() call, whether it passes or not. failureCount rises once per failed scenario, plus
     * once if the final audit throws.
     */
    private int scenarioCount;
    private int assertionCount;
    private int failureCount;

    /**
     * Returns the Report without printing. Each call builds a fresh simulator, so the counters,
     * transcript and ledger start empty.
     */
    static Report runAll() {
        return new OperationSimulator().runSuite();
    }

    /**
     * Prints the whole transcript, then exits with status 1 if any scenario or the audit failed,
     * so a build step can detect failure. On success main returns normally.
     */
    public static void main(String[] args) {
        Report report = runAll();
        System.out.print(report.transcript);
        if (!report.passed()) {
            System.exit(1);
        }
    }

    /**
     * Runs every configuration first, then the ledger audit, then the summary. The audit must come
     * last because it checks pending and suppression totals that only exist after all
     * configurations have run.
     */
    private Report runSuite() {
        line("BelleTo Operation Simulator");
        line("Production components: parser + station book + QSO controller + mode timing + Hunter availability + staged observations + TX reservation");
        line("Radio: deterministic fake CAT/audio transport; RF transmission disabled");

        // Modes form the outer loop and parities the inner one. Each pair runs an identical
        // scenario list, so the transcript groups results by mode and then by slot.
        for (DigitalMode mode : DigitalMode.values()) {
            for (SlotParity txSlot : SlotParity.values()) {
                runConfiguration(mode, txSlot);
            }
        }
        // auditLog runs outside scenario(), so it needs its own catch. Without it, a failed audit
        // check would abort before the summary and Report were produced; here it becomes one more
        // failure.
        try {
            auditLog();
        } catch (RuntimeException | AssertionError ex) {
            failureCount++;
            line("FAIL · " + ex.getMessage());
        }
        line("");
        line("============================================================");
        // The verdict depends only on failureCount. The number of assertions has no effect on pass
        // or fail.
        line(failureCount == 0 ? "OPERATION COVERAGE PASSED" : "OPERATION COVERAGE FAILED");
        // The configuration count is recomputed from the two enums and matches the nested loop
        // above.
        line("Configurations: " + (DigitalMode.values().length * SlotParity.values().length));
        line("Scenarios: " + scenarioCount);
        line("Assertions: " + assertionCount);
        line("Failures: " + failureCount);
        line("Log commits: " + logLedger.records.size());
        line("Log pending confirmations: " + logLedger.pendingCreated);
        line("Log duplicate suppressions: " + logLedger.duplicateSuppressions);
        // Values are copied into the Report's final fields, and the transcript becomes a new
        // String. Later activity on this simulator cannot change the returned Report.
        return new Report(scenarioCount, assertionCount, failureCount,
                logLedger.records.size(), logLedger.pendingCreated,
                logLedger.duplicateSuppressions, transcript.toString());
    }

    /**
     * Runs the full scenario list for one mode and transmit slot in a fixed order. Each lambda
     * captures mode and txSlot, and scenario() isolates failures so one failed scenario does not
     * skip the rest. The order matters for the shared ledger and for scenarioCount, which goes
     * into operation ids and shapes the audit totals.
     */
    private void runConfiguration(DigitalMode mode, SlotParity txSlot) {
        line("");
        line("============================================================");
        line(mode.label + " · " + txSlot.label + " transmit slot");
        scenario("Hunter normal RR73", () -> hunterNormal(mode, txSlot));
        scenario("Hunter courtesy 73", () -> hunterCourtesy(mode, txSlot));
        scenario("Hunter bracketed callsign RR73", () -> hunterBracketedFinal(mode, txSlot));
        scenario("Hunter ignores other station", () -> hunterOffTarget(mode, txSlot));
        scenario("Selected QSO continues while target traffic is busy",() -> selectedQsoContinuesThroughBusyTraffic(mode, txSlot));
        scenario("Hunter receives both Fox compound exchanges", () -> hunterFoxCompound(mode, txSlot));
        scenario("Hunter POTA station changing parks returns to priority",() -> hunterPotaParkChangeReturnsToPriority(mode, txSlot));
        scenario("Hunter POTA station remaining at worked park stays de-prioritized",() -> hunterPotaSameParkStaysDeprioritized(mode, txSlot));
        scenario("Hunter POTA identity context matrix",() -> hunterPotaIdentityContextMatrix(mode, txSlot));
        scenario("Hunter POTA contacted-call and multi-reference identity",() -> hunterPotaCallAndMultiReferenceIdentity(mode, txSlot));
        scenario("Hunter POTA spot lifecycle and ordering",() -> hunterPotaSpotLifecycleAndOrdering(mode, txSlot));
        scenario("Hunter activity priority rebuilds after restart and log edit",() -> hunterPriorityRestartAndEdit(mode, txSlot));
        scenario("Hunter SOTA summit identity matrix",() -> hunterSotaSummitIdentityMatrix(mode, txSlot));
        scenario("Hunter SOTA spot transition and portable callsign",() -> hunterSotaSpotTransitionAndPortableCall(mode, txSlot));
        scenario("Hunter decode chronology stays independent from recommendation",() -> hunterDecodeChronologyIndependentFromRecommendation(mode, txSlot));
        scenario("Hunter directed CQ geographic qualification matrix", () -> hunterDirectedCqQualificationMatrix(mode, txSlot));
        scenario("Hunter answers an inbound direct call with a signal report",() -> hunterAnswersInboundCall(mode, txSlot));
        scenario("Hunter restores a late reply to a suspended Activator exchange", () -> hunterRestoresSuspendedActivator(mode, txSlot));
        scenario("Activator grid reply", () -> activatorGrid(mode, txSlot));
        scenario("Activator first-report shortcut",() -> activatorFirstReport(mode, txSlot));
        scenario("Activator R-report shortcut", () -> activatorRReport(mode, txSlot));
        scenario("Activator CQ response auto-selects best caller", () -> activatorPileup(mode, txSlot));
        // This scenario and the slot-finder scenario take only the mode. They run twice per mode,
        // once for each slot parity, with identical inputs.
        scenario("Activator Stop CQ revokes response auto-start", () -> activatorStopCq(mode));
        scenario("Failed TX preserves QSO state", () -> failedTransmit(mode, txSlot));
        scenario("Hunter late response immediately reactivates retry-limited exchange",() -> hunterLateResponseReactivates(mode, txSlot));
        scenario("Activator keeps ranking replies while Current is active",() -> activatorKeepsListeningWithoutAutoSelection(mode, txSlot));
        scenario("Activator adversarial ten-station pileup",() -> activatorAdversarialPileup(mode, txSlot));
        scenario("Received 73 logs exactly once under duplicate callbacks",() -> received73LogsExactlyOnce(mode, txSlot));
        scenario("Late scheduling uses bounded partial TX", () -> lateScheduling(mode, txSlot));
        scenario("Worked closeout suppresses duplicate log", () -> duplicateLogSuppression(mode, txSlot));
        scenario("Skipped final requires log confirmation", () -> pendingLogConfirmation(mode, txSlot));
        scenario("Activator reply snapshot survives off-target traffic",() -> activatorReplySnapshot(mode, txSlot));
        scenario("Pending log completion suppresses requeue",() -> pendingCompletionSuppressesRequeue(mode, txSlot));
        scenario("TX reservation releases after preflight failure", () -> txReservationPreflightFailure(mode, txSlot));
        scenario("Competing TX signals retain one controller owner",() -> competingTxSignals(mode, txSlot));
        scenario("Early and final decode metadata both apply", () -> stagedDecodeMetadataRefresh(mode, txSlot));
        // Last scenario in every configuration. It uses its own AudioSlotFinder, needs no Harness
        // and never touches the log ledger.
        scenario("Audio slot finder avoids persistent traffic",() -> audioSlotFinderAvoidsPersistentTraffic(mode));
    }

    /**
     * Feeds AudioSlotFinder three synthetic RX windows that share the same occupied band starting
     * at 1450 Hz. It expects three recommendations that each keep a guard margin clear of that
     * band. Each window uses a different seed, so the noise changes between observations while the
     * tones persist.
     */
    private void audioSlotFinderAvoidsPersistentTraffic(DigitalMode mode) {
        AudioSlotFinder finder = new AudioSlotFinder();
        // The occupied band is 90 Hz wide for FT4 and 50 Hz for FT8. This width sets both the tone
        // spread in the synthetic signal and the footprint the recommendations must avoid.
        int occupiedWidth = mode == DigitalMode.FT4 ? 90 : 50;
        for (int index = 0; index < 3; index++) {
            short[] window = simulatedSpectrumWindow(8000L + index, 1450, occupiedWidth);
            // The sample array length is passed as both length arguments, with a 48 kHz rate, time
            // zero and the RX window kind. The scenario expects every window to be accepted.
            AudioSlotFinder.Observation observation = finder.observe(window,48000, window.length, window.length,0L, mode, AudioSlotFinder.WindowKind.RX);
            check(observation.accepted, "Complete RX spectrum window accepted");
        }
        // Asks for three recommendations around 1450 Hz. The size check expects exactly three
        // openings to be returned.
        List<AudioSlotFinder.Recommendation> recommendations = finder.recommendations(mode, 1450, 3);
        checkEquals(3, recommendations.size(), "Three separated openings recommended");
        for (AudioSlotFinder.Recommendation recommendation : recommendations) {
            // The guard margin is 30 Hz for FT4 and 20 Hz for FT8. Example for FT4: a
            // recommendation at 1600 Hz with 90 Hz bandwidth gives start 1570 and end 1720. The
            // overlap test then needs 1570 < 1540, which is false, so the check passes.
            int margin = mode == DigitalMode.FT4 ? 30 : 20;
            int start = recommendation.offsetHz - margin;
            int end = recommendation.offsetHz + recommendation.occupiedBandwidthHz + margin;
            // Half-open interval overlap between the guarded recommendation and the occupied span
            // from 1450 to 1450 + occupiedWidth.
            boolean overlapsNoisyCandidate = start < 1450 + occupiedWidth && 1450 < end;
            check(!overlapsNoisyCandidate, "Recommendation excludes persistent occupied footprint");
        }
        line("  SLOT FINDER " + mode.label + " -> " + finder.diagnosticSummary(mode, 1450));
    }

    /**
     * Builds 32768 samples of seeded Gaussian noise scaled by 100, plus seven equal sine tones of
     * amplitude 900. The same seed always gives identical samples. Tone k sits at occupiedStartHz
     * + k·width/7, so with 1450 Hz and 50 Hz the tones run from 1450 to about 1492.9 Hz.
     */
    private static short[] simulatedSpectrumWindow(long seed, int occupiedStartHz, int occupiedWidthHz) {
        final int sampleRate = 48_000;
        short[] samples = new short[32768];
        Random random = new Random(seed);
        for (int index = 0; index < samples.length; index++) {
            double value = random.nextGaussian() * 100.0;
            for (int tone = 0; tone < 7; tone++) {
                // k runs from 0 to 6, so the highest tone is 6/7 of the way across the band, not
                // at its top edge.
                double frequency = occupiedStartHz + tone * occupiedWidthHz / 7.0;
                value += Math.sin(2.0 * Math.PI * frequency * index / sampleRate) * 900.0;
            }
            // The rounded value is clamped to the short range before the narrowing cast. A plain
            // cast would wrap any out-of-range value to the opposite sign instead of saturating
            // it.
            samples[index] = (short) Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, Math.round(value)));
        }
        return samples;
    }

    /**
     * Wraps one scenario: counts it, prints its name, runs the body and prints how many assertions
     * it made. A RuntimeException or AssertionError becomes one failure carrying its message. Any
     * other Throwable propagates and ends the whole run.
     */
    private void scenario(String name, ScenarioBody body) {
        scenarioCount++;
        // The assertion count is taken before the body runs, so the PASS line reports only this
        // scenario's assertions. On failure, no count is printed.
        int beforeAssertions = assertionCount;
        line("");
        line("SCENARIO: " + name);
        try {
            body.run();
            line("PASS · " + (assertionCount - beforeAssertions) + " assertions");
        } catch (RuntimeException | AssertionError ex) {
            failureCount++;
            line("FAIL · " + ex.getMessage());
        }
    }

    /**
     * Walks a full Hunter exchange: call with grid, receive a report, send an R-report, receive
     * RR73, send a courtesy 73, then release the target. It checks that the log is committed as
     * soon as RR73 arrives, before the courtesy transmission, and that the later 73 cannot log
     * again.
     */
    private void hunterNormal(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -10);
        checkEquals(QsoPhase.READY_TO_CALL, harness.controller.phase(),
                "Hunter starts ready to call");
        checkContains(harness.transmit(true), "K1ABC KD0XYZ DM79LW",
                "Hunter sends call/grid");

        harness.receive("K1ABC", "-08", -11);
        checkEquals(QsoPhase.READY_TO_SEND_R_REPORT, harness.controller.phase(),
                "First report advances to R-report");
        // The expected R-11 comes from the SNR of the last received decode (-11), not from the
        // remote's report of -08.
        checkContains(harness.transmit(true), "R-11",
                "Hunter uses latest SNR for R-report");

        // The ledger size is captured right before RR73 because the ledger is shared with earlier
        // scenarios.
        int beforeRr73 = logLedger.records.size();
        // receive() calls maybeLogCompletion after observe. A received RR73 counts as completed
        // even though the phase is not yet COMPLETE, so the commit happens here.
        harness.receive("K1ABC", "RR73", -7);
        checkEquals(beforeRr73 + 1, logLedger.records.size(),
                "Received RR73 commits the log before courtesy TX");
        checkEquals(QsoPhase.READY_TO_SEND_73, harness.controller.phase(),
                "Normal operation retains a courtesy 73 after logging");
        checkContains(harness.transmit(true), " 73",
                "Hunter sends courtesy 73 after RR73");
        // The courtesy TX reaches COMPLETE and calls maybeLogCompletion again. completionHandled,
        // set when RR73 arrived, stops a second commit.
        checkEquals(beforeRr73 + 1, logLedger.records.size(),
                "Courtesy TX cannot duplicate the earlier RR73 log");
        // releaseCompletedHunterToCqs asserts that completion was handled, so releasing before
        // logging or queuing a pending log would fail at this call.
        harness.releaseCompletedHunterToCqs();
        checkEquals(QsoPhase.IDLE, harness.controller.phase(),
                "Logged Hunter QSO returns to CQ selection");
        checkEquals("", harness.controller.targetCallsign(),
                "Completed Hunter target no longer filters CQ list");
        harness.radio.assertHealthy();
    }


    /**
     * Checks that a station calling the operator directly with its grid enters the Hunter queue.
     * Starting from that station must skip our call/grid step and answer with a report. The -12 in
     * the expected messages is the SNR of the inbound decode.
     */
    private void hunterAnswersInboundCall(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        // Decoded in the slot opposite our transmit slot, where remote stations transmit. The
        // payload is addressed to MY_CALL, so the parser should classify it as a directed grid
        // call.
        DecodeWindow inbound = harness.decode(
                "K1CALL", MY_CALL + " K1CALL FN31", -12, txSlot.opposite(), 0L);
        // The false argument feeds the decode to the book as Hunter traffic. Activator scenarios
        // pass true.
        harness.book.update(inbound, MY_CALL, false);
        StationRecord selected = harness.book.nextCqTarget();
        check(selected != null, "Inbound Hunter call enters the actionable queue");
        checkEquals("K1CALL", selected.callsign, "Inbound caller is recommended");
        checkEquals(FtxMessageType.DIRECTED_GRID, selected.lastMessageType,
                "Inbound call retains its directed-grid context");

        // startFromStation is used here, not startFreshFromStation, because the phase should
        // follow the station's last directed message.
        harness.controller.startFromStation(selected);

        checkEquals(QsoPhase.READY_TO_SEND_REPORT, harness.controller.phase(),
                "Inbound call skips the outgoing call/grid step");
        checkEquals("K1CALL KD0XYZ -12", harness.controller.nextMessage(5),
                "Hunter answers inbound call with a signal report");
        checkContains(harness.transmit(true), "K1CALL KD0XYZ -12",
                "Signal report is transmitted instead of our grid");
        checkEquals(QsoPhase.AWAITING_R_REPORT, harness.controller.phase(),
                "Inbound Hunter exchange waits for an R-report");
        line("  INBOUND CALL " + inbound.spots.get(0).message
                + " -> " + harness.controller.retryMessage()
                + " awaiting R-report");
    }

    /**
     * Starts an Activator exchange that is recorded both in the controller and in the book's
     * transaction ledger, then suspends it. The remote's late R-report is then fed to the book as
     * Hunter traffic. resumeExchange must rebuild a brand-new controller from the book's record
     * with the Activator role kept, so the book carries the exchange across the role switch.
     */
    private void hunterRestoresSuspendedActivator(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        DecodeWindow initial = harness.decode(
                "K1LATE", MY_CALL + " K1LATE FN31", -10, txSlot.opposite(), 0L);
        harness.book.update(initial, MY_CALL, true);
        StationRecord station = harness.book.stationForCallsign("K1LATE");
        harness.controller.startActivatorFromStation(station);
        // The book records the transaction from the capture start of the first decode. Later book
        // calls use strictly later times, so the ledger sees events in order.
        harness.book.beginExchange("K1LATE", OperatingMode.ACTIVATOR, mode,
                RadioBand.B20.defaultFrequency(mode), ActivitySession.normal(),
                initial.captureStartMillis, harness.controller);
        // The report is marked sent in both the controller and the book, one slot after capture
        // start, so the book knows the exchange is awaiting an R-report when it is suspended.
        String report = harness.controller.nextMessage(5);
        harness.controller.markTransmitted(report);
        harness.book.markTransmitted("K1LATE", report,
                initial.captureStartMillis + mode.slotMillis, harness.controller);
        // Suspended one millisecond after the recorded transmission, so the suspension is strictly
        // later than the sent report.
        harness.book.suspendExchange("K1LATE", harness.controller,
                initial.captureStartMillis + mode.slotMillis + 1L, "switched to Hunter");

        // The late reply comes four slots after the clock at that point and stays in the remote's
        // slot parity.
        DecodeWindow late = harness.decode(
                "K1LATE", MY_CALL + " K1LATE R-08", -11,
                txSlot.opposite(), mode.slotMillis * 4L);
        harness.book.update(late, MY_CALL, false);
        // A new controller shows that the restored phase and role come from the book's stored
        // exchange, not from state left in the old controller.
        QsoController resumed = new QsoController();
        OperatingMode sourceRole = harness.book.resumeExchange(
                "K1LATE", mode, resumed, late.captureStartMillis + 1L);

        checkEquals(OperatingMode.ACTIVATOR, sourceRole,
                "Late Hunter reply retains original Activator role");
        check(resumed.activatorRole(),
                "Restored controller retains Activator closeout rules");
        checkEquals(QsoPhase.READY_TO_SEND_RR73, resumed.phase(),
                "Late R-report advances the suspended exchange");
        checkEquals("K1LATE KD0XYZ RR73", resumed.nextMessage(5),
                "Resumed exchange prepares the correct Activator closeout");
        check(harness.book.stationForCallsign("K1LATE").currentTransaction() != null,
                "Station ledger remains the exchange source of truth");
        line("  CROSS-ROLE RESUME Activator -> Hunter late R-08 -> RR73");
    }

    /**
     * Same as hunterNormal up to the closing message, which is RRR instead of RR73. RRR must leave
     * a courtesy 73 pending, and sending it must reach COMPLETE. The release call then asserts
     * that the completion was logged, either on RRR or on the courtesy send.
     */
    private void hunterCourtesy(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -9);
        harness.transmit(true);
        harness.receive("K1ABC", "-07", -10);
        harness.transmit(true);
        harness.receive("K1ABC", "RRR", -8);
        checkEquals(QsoPhase.READY_TO_SEND_73, harness.controller.phase(),
                "RRR requests courtesy 73");
        checkContains(harness.transmit(true), " 73", "Courtesy 73 transmitted");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Courtesy 73 completes QSO");
        harness.releaseCompletedHunterToCqs();
        checkEquals("", harness.controller.targetCallsign(),
                "Courtesy completion releases Hunter target");
        harness.radio.assertHealthy();
    }


    /**
     * Uses hunterPotaQueueHarness, where K1POTA is logged at US-0001 and K1NEW is an unworked
     * ordinary CQ. While the spot says US-0001, K1NEW must lead. Once a newer spot moves K1POTA to
     * US-0002, K1POTA must lead again, so the duplicate decision follows the spotted park, not the
     * callsign alone.
     */
    private void hunterPotaParkChangeReturnsToPriority(
            DigitalMode mode, SlotParity txSlot) {
        Harness harness = hunterPotaQueueHarness(mode, txSlot, "US-0001");
        // Wall-clock time is used because both the spot timestamps and the priority's ADIF date
        // come from it. The harness clock is a separate simulated value.
        long now = System.currentTimeMillis();
        setPotaSpot(harness, "US-0001", now);
        checkEquals("K1NEW", harness.book.nextCqTarget().callsign,
                "Exact worked POTA target begins below an eligible ordinary CQ");
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Same park maps to the worked POTA identity");

        // The second spot is one second newer and is also evaluated at that later time.
        setPotaSpot(harness, "US-0002", now + 1_000L);
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now + 1_000L),
                "Different park maps to a qualifying POTA identity");
        checkEquals("K1POTA", harness.book.nextCqTarget().callsign,
                "POTA callsign returns to the front after moving to a different park");
        line("  POTA PARK CHANGE K1POTA US-0001 -> US-0002 -> priority restored");
    }

    /**
     * Same setup as the park-change scenario, but K1POTA keeps spotting US-0001 and its CQ is
     * decoded again at a strong -1 dB. K1NEW must still lead, so neither a stronger signal nor a
     * refreshed spot lifts a worked park.
     */
    private void hunterPotaSameParkStaysDeprioritized(
            DigitalMode mode, SlotParity txSlot) {
        Harness harness = hunterPotaQueueHarness(mode, txSlot, "US-0001");
        long now = System.currentTimeMillis();
        setPotaSpot(harness, "US-0001", now);

        // A current decode payload cannot represent park metadata. It may refresh recency,
        // but it must not turn a worked park into an eligible target.
        DecodeWindow refreshed = harness.decode(
                "K1POTA", "CQ K1POTA FN31", -1, txSlot.opposite(), mode.slotMillis);
        harness.book.update(refreshed, MY_CALL, false);
        // The spot is refreshed after the new decode, with the same park and a later timestamp.
        setPotaSpot(harness, "US-0001", now + 1_000L);

        check(harness.book.isHunterPriorityDuplicate("K1POTA", now + 1_000L),
                "Repeated same-park POTA target remains a duplicate");
        checkEquals("K1NEW", harness.book.nextCqTarget().callsign,
                "Recent strong same-park POTA CQ remains below an eligible ordinary CQ");
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now + 1_000L),
                "Same-park refresh retains the worked POTA reason");
        line("  POTA SAME PARK K1POTA US-0001 -> duplicate remains de-prioritized");
    }

    /**
     * Builds a Hunter harness with one logged QSO: K1POTA at workedReference on 20 m in the given
     * mode, dated today, with K1POTA marked worked. It then decodes two CQs, K1POTA at -18
     * followed by K1NEW at -12. No spot is set here; callers add one with setPotaSpot, because the
     * park comparison needs a current reference.
     */
    private Harness hunterPotaQueueHarness(
            DigitalMode mode, SlotParity txSlot, String workedReference) {
        Harness harness = new Harness(mode, txSlot, false);
        long now = System.currentTimeMillis();
        // Short QsoLogEntry form. The worked park is the twelfth argument, and the session fields
        // describe an ordinary contact made as MY_CALL, matching the layout potaEntry uses with a
        // normal session.
        QsoLogEntry worked = new QsoLogEntry(
                "K1POTA", now, mode, RadioBand.B20.defaultFrequency(mode),
                "FN31", "-10", "-08", MY_CALL, ActivityKind.NORMAL, "NORMAL",
                "", workedReference, "");
        harness.book.setWorkedCallsigns(Collections.singletonList("K1POTA"), Collections.<String>emptyList());
        // This HunterActivityPriority overload takes no grid or location. setHunterPriority uses
        // the longer one with MY_GRID and US-CO.
        harness.book.setHunterActivityPriority(new HunterActivityPriority(
                Collections.singletonList(worked), LogTimestamp.adifDate(now),
                mode, RadioBand.B20, MY_CALL, ActivitySession.normal()));

        // The worked POTA CQ is decoded first and weaker than the ordinary CQ.
        harness.book.update(harness.decode(
                        "K1POTA", "CQ K1POTA FN31", -18, txSlot.opposite(), 0L),
                MY_CALL, false);
        harness.book.update(harness.decode(
                        "K1NEW", "CQ K1NEW FN31", -12, txSlot.opposite(), 0L),
                MY_CALL, false);
        return harness;
    }

    /**
     * Replaces the active POTA spot list with a single K1POTA spot at the given park, timestamped
     * and evaluated at now. The frequency is the harness mode's 20 m default in whole kHz. Each
     * call replaces the previous list rather than adding to it.
     */
    private void setPotaSpot(Harness harness, String reference, long now) {
        long frequencyHz = RadioBand.B20.defaultFrequency(harness.mode);
        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                "K1POTA", Long.toString(frequencyHz / 1_000L), harness.mode.label,
                reference, "SIMULATED PARK", "", now, 1_800)), now);
    }

    /**
     * Starts from an exact duplicate match for K1POTA, then changes one part of the context at a
     * time: mode, band, UTC date, the operator's own POTA session reference and the spot's
     * location. For each change it checks whether the park becomes eligible. Every
     * setHunterPriority call rebuilds the priority from scratch, so each step starts from the base
     * context except the part it changes.
     */
    private void hunterPotaIdentityContextMatrix(DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        // Picks FT4 when testing FT8 and FT8 otherwise.
        DigitalMode otherMode = mode == DigitalMode.FT8 ? DigitalMode.FT4 : DigitalMode.FT8;
        ActivitySession normal = ActivitySession.normal();
        QsoLogEntry worked = potaEntry("K1POTA", "US-0001", now, mode, RadioBand.B20, normal);
        Harness harness = hunterActivityQueueHarness(mode, txSlot, "K1POTA");
        setPotaSpot(harness, "US-0001", now);
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Matching POTA date band mode and local context is duplicate");

        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                otherMode, RadioBand.B20, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Changing digital mode makes the POTA target eligible");

        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B40, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Changing band makes the POTA target eligible");

        // Adding 86,400,000 ms (24 hours) always lands on the next UTC date. Both the spot and the
        // priority date move to a day with no logged contact.
        long nextUtcDay = now + 86_400_000L;
        setPotaSpot(harness, "US-0001", nextUtcDay);
        setHunterPriority(harness.book, Collections.singletonList(worked), nextUtcDay,
                mode, RadioBand.B20, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", nextUtcDay),
                "UTC date rollover makes the POTA target eligible without restart");

        // Two operator POTA sessions at different parks. The logged contact belongs to the first,
        // so the park-to-park duplicate should hold only while the operator's current session
        // reference still matches.
        ActivitySession localSession =
                ActivitySession.start(ActivityKind.POTA, "US-9000", now - 60_000L, "LOCAL-OLD");
        ActivitySession changedLocal =
                ActivitySession.start(ActivityKind.POTA, "US-9001", now, "LOCAL-NEW");
        QsoLogEntry parkToPark = potaEntry("K1POTA", "US-0001", now, mode, RadioBand.B20, localSession);
        // Resets the spot to the base time, because the date-rollover step left it a day ahead.
        setPotaSpot(harness, "US-0001", now);
        setHunterPriority(harness.book, Collections.singletonList(parkToPark), now,
                mode, RadioBand.B20, localSession, "K1POTA");
        check(harness.book.isHunterPriorityDuplicate("K1POTA", now),
                "Matching local POTA reference retains park-to-park duplicate identity");

        setHunterPriority(harness.book, Collections.singletonList(parkToPark), now,
                mode, RadioBand.B20, changedLocal, "K1POTA");
        check(!harness.book.isHunterPriorityDuplicate("K1POTA", now),
                "Different local POTA reference makes park-to-park target eligible");

        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Returning to original band and mode restores duplicate state");

        // The longer constructor also carries a start and end time and a final location value of
        // US-CO. The spots below are compared against that value through their own final argument.
        QsoLogEntry located = new QsoLogEntry(
                "K1POTA", now, now, mode, RadioBand.B20.defaultFrequency(mode),
                "FN31", "-10", "-08", MY_CALL, ActivityKind.NORMAL, "NORMAL",
                "", "US-0001", "", true, false,
                "", "US-CO");
        // Spot for the same park whose final argument is US-WY, which differs from the log's
        // US-CO.
        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                        "K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                        "US-0001", "SIMULATED PARK", "", now, 1_800, "US-WY")), now);
        setHunterPriority(harness.book, Collections.singletonList(located), now,
                mode, RadioBand.B20, normal, "K1POTA");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Same POTA reference in a different jurisdiction is eligible");

        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                        "K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                        "US-0001", "SIMULATED PARK", "", now, 1_800, "US-CO")), now);
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Same POTA reference and jurisdiction remains worked");
        line("  POTA CONTEXT MATRIX mode/band/date/local-reference/location boundaries passed");
    }

    /**
     * Covers two identity rules. A POTA duplicate needs both the same contacted callsign and every
     * park a multi-park spot offers. For one station, POTA and SOTA identities are also judged
     * separately.
     */
    private void hunterPotaCallAndMultiReferenceIdentity(
            DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry worked = potaEntry("K1POTA", "US-0001", now, mode, RadioBand.B20,
                ActivitySession.normal());
        Harness harness = new Harness(mode, txSlot, false);
        harness.book.setWorkedCallsigns(Collections.singletonList("K1POTA"), Collections.<String>emptyList());
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POTA");

        // K1POTA decodes strong at -4 and K2POTA weak at -14. If K2POTA leads later, that comes
        // from priority, not from signal strength.
        harness.book.update(harness.decode("K1POTA", "CQ K1POTA FN31", -4, txSlot.opposite(), 0L),
                MY_CALL, false);
        harness.book.update(harness.decode("K2POTA", "CQ K2POTA FN31", -14, txSlot.opposite(), 0L),
                MY_CALL, false);
        // K1POTA spots two parks in one comma-separated reference, while only US-0001 is logged
        // for it.
        harness.book.setActivePotaSpots(potaSpots(now, mode,
                new String[][]{{"K1POTA", "US-0001,US-0002"}, {"K2POTA", "US-0001"}}), now);

        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "One unworked reference keeps a multi-reference POTA station eligible");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K2POTA", now),
                "Different contacted callsign at the same park remains eligible");

        // Logging both parks in one comma-separated entry makes every park K1POTA offers worked.
        QsoLogEntry workedBoth = potaEntry("K1POTA", "US-0001,US-0002", now, mode, RadioBand.B20,
                ActivitySession.normal());
        setHunterPriority(harness.book, Collections.singletonList(workedBoth), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POTA");
        checkEquals(HunterActivityPriority.Status.WORKED_POTA_TARGET,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Multi-reference station is duplicate only when every offered park is worked");
        checkEquals("K2POTA", harness.book.nextCqTarget().callsign,
                "Eligible contacted callsign leads fully-worked multi-reference station");

        // Second part: K3BOTH has a logged POTA contact at US-3000. The K9OLDER entry supplies the
        // worked summit W0C/FR-099, because hunterSotaSummitIdentityMatrix shows a summit counts
        // as worked regardless of which activator was logged there.
        harness.book.update(harness.decode("K3BOTH", "CQ K3BOTH FN31", -12, txSlot.opposite(), 0L), MY_CALL, false);
        ArrayList<QsoLogEntry> logs = new ArrayList<>();
        logs.add(workedBoth);
        logs.add(potaEntry("K3BOTH", "US-3000", now, mode, RadioBand.B20, ActivitySession.normal()));
        logs.add(sotaEntry("K9OLDER", "W0C/FR-099", now, mode, RadioBand.B20));
        setHunterPriority(harness.book, logs, now, mode, RadioBand.B20, ActivitySession.normal(), "K3BOTH");
        harness.book.setActivePotaSpots(potaSpots(now, mode, new String[][]{{"K3BOTH", "US-3000"}}), now);
        // A worked park together with a new summit, FR-100: the station must rank as an eligible
        // SOTA summit.
        harness.book.setActiveSotaSpots(Collections.singletonList(
                sotaSpot("K3BOTH", "W0C", "FR-100", now, mode)), now);
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K3BOTH", now),
                "New SOTA summit remains eligible beside a worked POTA identity");
        // The reverse case: a new park, US-3001, together with the worked summit FR-099 must rank
        // as an eligible POTA target.
        harness.book.setActivePotaSpots(potaSpots(now, mode, new String[][]{{"K3BOTH", "US-3001"}}), now);
        harness.book.setActiveSotaSpots(Collections.singletonList(
                sotaSpot("K3BOTH", "W0C", "FR-099", now, mode)), now);
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_POTA_TARGET,
                harness.book.hunterPriorityStatus("K3BOTH", now),
                "New POTA park remains eligible beside a worked SOTA identity");
        line("  POTA IDENTITY call and multi-reference boundaries passed");
    }

    /**
     * Feeds spot lists that must not count as park evidence for K1POTA: a blank reference, an
     * expired spot, a QRT spot and a spot for the wrong band and mode. Each time the status must
     * fall back to the plain worked-callsign state. The scenario also checks that the newest spot
     * wins regardless of feed order.
     */
    private void hunterPotaSpotLifecycleAndOrdering(
            DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry worked = potaEntry("K1POTA", "US-0001", now, mode, RadioBand.B20,
                ActivitySession.normal());
        Harness harness = hunterActivityQueueHarness(mode, txSlot, "K1POTA");
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POTA");

        // Reference, name and comment are all blank.
        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                "K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                "", "", "", now, 1_800)), now);
        checkEquals(HunterActivityPriority.Status.WORKED_CALLSIGN,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Blank POTA reference falls back to callsign duplicate state");

        // Timestamp two minutes old, with 30 where the other spots pass 1_800 as the last
        // argument. The scenario expects this spot to count as expired.
        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                "K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                "US-0002", "Expired", "", now - 120_000L, 30)), now);
        checkEquals(HunterActivityPriority.Status.WORKED_CALLSIGN,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Expired POTA spot cannot create activity priority");

        // Both the name and the comment text say QRT.
        harness.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                "K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                "US-0002", "QRT", "QRT", now, 1_800)), now);
        checkEquals(HunterActivityPriority.Status.WORKED_CALLSIGN,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "QRT POTA spot cannot create activity priority");

        // US-0001 is five seconds older than US-0002. Reversing the two-element list swaps their
        // order, so the result cannot depend on insertion order.
        ArrayList<PotaSpot> unorderedFeed = new ArrayList<>();
        unorderedFeed.add(new PotaSpot("K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                "US-0001", "Old Park", "", now - 5_000L, 1_800));
        unorderedFeed.add(new PotaSpot("K1POTA", frequencyKhz(RadioBand.B20, mode), mode.label,
                "US-0002", "New Park", "", now, 1_800));
        Collections.reverse(unorderedFeed);
        harness.book.setActivePotaSpots(unorderedFeed, now);
        checkEquals("US-0002", harness.book.potaReference("K1POTA", now),
                "Newest timestamp wins even when spot response order is stale");
        checkEquals("K1POTA", harness.book.nextCqTarget().callsign,
                "Newest different-park spot restores queue priority");

        // The controller's clock supplier always returns now. It is filtered to 20 m and the
        // harness mode, then given a spot on 40 m in the other mode, which the filter must keep
        // out of the book.
        ActivitySpotController controller = new ActivitySpotController(() -> now);
        controller.setFilter(RadioBand.B20, mode);
        DigitalMode wrongMode = mode == DigitalMode.FT8 ? DigitalMode.FT4 : DigitalMode.FT8;
        controller.replacePota(Collections.singletonList(new PotaSpot(
                "K1POTA", frequencyKhz(RadioBand.B40, wrongMode),
                wrongMode.label, "US-0003", "Wrong context", "", now, 1_800)));
        controller.applyActivitySpots(harness.book, now);
        checkEquals(HunterActivityPriority.Status.WORKED_CALLSIGN,
                harness.book.hunterPriorityStatus("K1POTA", now),
                "Wrong-band and wrong-mode spot cannot affect Hunter priority");
        line("  POTA SPOT LIFECYCLE blank/expired/QRT/order/filter boundaries passed");
    }

    /**
     * Rebuilds the priority as a restart would, then edits the logged park, switches the station
     * account and spots a portable callsign. After each step it checks the duplicate state.
     */
    private void hunterPriorityRestartAndEdit(DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry original = potaEntry("K1POTA", "US-0001", now, mode, RadioBand.B20,
                ActivitySession.normal());
        Harness restarted = hunterActivityQueueHarness(mode, txSlot, "K1POTA");
        setPotaSpot(restarted, "US-0001", now);
        setHunterPriority(restarted.book, Collections.singletonList(original), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POTA");
        check(restarted.book.isHunterPriorityDuplicate("K1POTA", now),
                "Restart reconstruction preserves same-park duplicate state");
        setPotaSpot(restarted, "US-0002", now + 1_000L);
        checkEquals("K1POTA", restarted.book.nextCqTarget().callsign,
                "Restart reconstruction preserves different-park eligibility");

        // edited() is passed every original field except the POTA reference, which becomes
        // US-0002.
        QsoLogEntry edited = original.edited(
                original.callsign, original.qsoStartMillis, original.qsoEndMillis,
                original.mode, original.frequencyHz, original.gridSquare,
                original.rstSent, original.rstReceived, "US-0002", original.theirSotaSummit);
        setHunterPriority(restarted.book, Collections.singletonList(edited), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POTA");
        // Checked at now + 1000, where the active spot set above still says US-0002, the edited
        // park.
        check(restarted.book.isHunterPriorityDuplicate("K1POTA", now + 1_000L),
                "Manual log edit immediately moves duplicate identity to edited park");
        setPotaSpot(restarted, "US-0001", now + 2_000L);
        check(!restarted.book.isHunterPriorityDuplicate("K1POTA", now + 2_000L),
                "Original park becomes eligible after log reference edit");

        // The priority is rebuilt with N0CLUB as the station callsign, while the log entry was
        // made as MY_CALL.
        restarted.book.setWorkedCallsigns(Collections.singletonList("K1POTA"), Collections.<String>emptyList());
        restarted.book.setHunterActivityPriority(new HunterActivityPriority(
                Collections.singletonList(original), LogTimestamp.adifDate(now),
                mode, RadioBand.B20, "N0CLUB", ActivitySession.normal()));
        check(!restarted.book.isHunterPriorityDuplicate("K1POTA", now + 2_000L),
                "Different station account does not inherit another account's POTA duplicate");

        // The spot is for K1POTA/P, but the decoded CQ is for K1POTA, so the book must link the
        // portable suffix to the base callsign.
        restarted.book.setActivePotaSpots(Collections.singletonList(new PotaSpot(
                "K1POTA/P", frequencyKhz(RadioBand.B20, mode), mode.label,
                "US-0001", "Portable", "", now + 3_000L, 1_800)), now + 3_000L);
        // This call's worked-callsign list holds only MY_CALL, not K1POTA. The duplicate result
        // below therefore rests on the log entry and the park, not on that list.
        setHunterPriority(restarted.book, Collections.singletonList(original), now,
                mode, RadioBand.B20, ActivitySession.normal(), MY_CALL);
        checkEquals("US-0001", restarted.book.potaReference("K1POTA", now + 3_000L),
                "Portable POTA spot associates with decoded base callsign");
        check(restarted.book.isHunterPriorityDuplicate("K1POTA", now + 3_000L),
                "Portable suffix preserves the underlying POTA duplicate identity");
        line("  PRIORITY REBUILD restart/edit/account/portable boundaries passed");
    }

    /**
     * Checks SOTA summit identity. A logged summit is a duplicate for any activator there, on any
     * band or mode. A different summit is eligible even for a worked callsign, and the next UTC
     * date clears the duplicate.
     */
    private void hunterSotaSummitIdentityMatrix(DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry worked = sotaEntry("K1OLD", "W0C/FR-019", now, mode, RadioBand.B20);
        Harness harness = new Harness(mode, txSlot, false);
        harness.book.setWorkedCallsigns(Collections.singletonList("K1OLD"), Collections.<String>emptyList());
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1OLD");
        // K1NEW decodes strong at -8 and K1OLD weak at -16. If K1OLD leads later, that is due to
        // its new summit.
        harness.book.update(harness.decode("K1NEW", "CQ K1NEW FN31", -8, txSlot.opposite(), 0L),
                MY_CALL, false);
        harness.book.update(harness.decode("K1OLD", "CQ K1OLD FN31", -16, txSlot.opposite(), 0L),
                MY_CALL, false);
        harness.book.setActiveSotaSpots(Collections.singletonList(
                sotaSpot("K1NEW", "W0C", "FR-019", now, mode)), now);
        checkEquals(HunterActivityPriority.Status.WORKED_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K1NEW", now),
                "Same summit is duplicate for a different activator");

        // The priority is rebuilt for the other mode and for 40 m, while K1NEW still spots FR-019.
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode == DigitalMode.FT8 ? DigitalMode.FT4 : DigitalMode.FT8,
                RadioBand.B40, ActivitySession.normal(), "K1OLD");
        checkEquals(HunterActivityPriority.Status.WORKED_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K1NEW", now),
                "SOTA same-summit duplicate ignores band and mode");

        harness.book.setActiveSotaSpots(Collections.singletonList(
                sotaSpot("K1OLD", "W0C", "FR-020", now + 1_000L, mode)), now + 1_000L);
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K1OLD", now + 1_000L),
                "Different summit remains eligible for a worked activator callsign");
        checkEquals("K1OLD", harness.book.nextCqTarget().callsign,
                "Different SOTA summit returns worked callsign to queue priority");

        // One day later, as in the POTA matrix. Both the spot time and the priority date move to
        // the next UTC date.
        long nextUtcDay = now + 86_400_000L;
        harness.book.setActiveSotaSpots(Collections.singletonList(
                sotaSpot("K1NEW", "W0C", "FR-019", nextUtcDay, mode)), nextUtcDay);
        setHunterPriority(harness.book, Collections.singletonList(worked), nextUtcDay,
                mode, RadioBand.B20, ActivitySession.normal(), "K1OLD");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K1NEW", nextUtcDay),
                "UTC rollover makes the same SOTA summit eligible again");
        line("  SOTA IDENTITY summit/activator/band/mode/date boundaries passed");
    }

    /**
     * A portable activator, K1SOTA/P, spots two summits. The newer FR-020 must win regardless of
     * feed order and must return the worked base callsign to queue priority. A spot with a blank
     * association and summit then falls back to the worked-callsign status.
     */
    private void hunterSotaSpotTransitionAndPortableCall(
            DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry worked = sotaEntry("K1SOTA", "W0C/FR-019", now, mode, RadioBand.B20);
        Harness harness = hunterActivityQueueHarness(mode, txSlot, "K1SOTA");
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1SOTA");

        ArrayList<SotaSpot> feed = new ArrayList<>();
        feed.add(sotaSpot("K1SOTA/P", "W0C", "FR-020", now, mode));
        feed.add(sotaSpot("K1SOTA/P", "W0C", "FR-019", now - 5_000L, mode));
        Collections.reverse(feed);
        harness.book.setActiveSotaSpots(feed, now);
        checkEquals("W0C/FR-020", harness.book.sotaReference("K1SOTA", now),
                "Newest SOTA summit wins regardless of feed order");
        checkEquals(HunterActivityPriority.Status.ELIGIBLE_SOTA_SUMMIT,
                harness.book.hunterPriorityStatus("K1SOTA", now),
                "Portable activator at a different summit returns to priority");
        checkEquals("K1SOTA", harness.book.nextCqTarget().callsign,
                "Portable SOTA spot associates with decoded base callsign");

        // Built with literal frequency and mode text instead of the sotaSpot helper, leaving
        // association and summit blank.
        harness.book.setActiveSotaSpots(Collections.singletonList(new SotaSpot(
                "K1SOTA/P", "N0SPOT", "14.074", "DATA",
                "", "", "", "FT8", now + 1_000L)), now + 1_000L);
        checkEquals(HunterActivityPriority.Status.WORKED_CALLSIGN,
                harness.book.hunterPriorityStatus("K1SOTA", now + 1_000L),
                "Blank SOTA summit falls back to callsign duplicate state");
        line("  SOTA SPOT TRANSITION newest/portable/blank boundaries passed");
    }

    /**
     * Separates display order from recommendation. The decode list sorts purely by time, newest
     * first, while nextCqTarget ranks by activity priority. A directed reply and a suspect decode
     * method then show how the Hunter queue reorders.
     */
    private void hunterDecodeChronologyIndependentFromRecommendation(
            DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        QsoLogEntry worked = potaEntry("K1POT", "US-0001", now, mode, RadioBand.B20,
                ActivitySession.normal());
        Harness harness = new Harness(mode, txSlot, false);
        harness.book.setWorkedCallsigns(Collections.singletonList("K1POT"), Collections.<String>emptyList());
        setHunterPriority(harness.book, Collections.singletonList(worked), now,
                mode, RadioBand.B20, ActivitySession.normal(), "K1POT");

        // Decoded in the order K2POT, K1NEW, K1POT. Each decode moves the harness clock forward,
        // so K1POT is the newest and K2POT the oldest. K1POT matches the worked park, while K2POT
        // spots a new park.
        DecodedSpot activity = queueHunterCq(harness, "K2POT", -18);
        DecodedSpot normal = queueHunterCq(harness, "K1NEW", -8);
        DecodedSpot duplicate = queueHunterCq(harness, "K1POT", -1);
        harness.book.setActivePotaSpots(potaSpots(now, mode,
                new String[][]{{"K1POT", "US-0001"}, {"K2POT", "US-0002"}}), now);

        // Added in a different order from decoding, so the sort, not insertion order, decides the
        // result.
        ArrayList<DecodedSpot> decodes = new ArrayList<>();
        decodes.add(duplicate);
        decodes.add(normal);
        decodes.add(activity);
        decodes.sort(OperatingDisplayPolicy::compareDecodeOrder);

        checkEquals("K1POT", decodes.get(0).callsign,
                "Newest decode remains first even when it is a Hunter duplicate");
        checkEquals("K1NEW", decodes.get(1).callsign,
                "Middle decode remains second regardless of Hunter priority");
        checkEquals("K2POT", decodes.get(2).callsign,
                "Oldest activity-priority CQ remains in chronological position");
        StationRecord recommended = harness.book.nextCqTarget();
        checkEquals("K2POT", recommended.callsign,
                "Workflow recommendation remains independently priority-ranked");

        // The ALL and Relevant Traffic filters get an empty target. The Current QSO filter gets
        // K2POT as its target.
        check(OperatingDisplayPolicy.includesDecode(duplicate,
                        OperatingDisplayPolicy.DecodeFilter.ALL, OperatingMode.HUNTER,
                        "", MY_CALL, Collections.<String>emptySet()),
                "All filter retains duplicate with visible DUPE context");
        check(OperatingDisplayPolicy.includesDecode(activity,
                        OperatingDisplayPolicy.DecodeFilter.RELEVANT_TRAFFIC,
                        OperatingMode.HUNTER, "", MY_CALL, Collections.<String>emptySet()),
                "Relevant Traffic filter includes eligible Hunter CQ");
        check(OperatingDisplayPolicy.includesDecode(activity,
                        OperatingDisplayPolicy.DecodeFilter.CURRENT_QSO,
                        OperatingMode.HUNTER, "K2POT", MY_CALL, Collections.<String>emptySet()),
                "Current QSO filter retains selected station traffic");

        // A fresh controller started from the recommendation must target K2POT, even though K1POT
        // is the first row in the decode list.
        QsoController controller = new QsoController();
        controller.configureStation(MY_CALL, MY_GRID);
        controller.startFreshFromStation(recommended);
        checkEquals(recommended.callsign, controller.targetCallsign(),
                "Call action selects the recommended station, not the first decode row");

        // Decoded after all the CQs, so it is the newest. It is a report addressed to the
        // operator.
        DecodeWindow directedWindow = harness.decode(
                "K3RPL", MY_CALL + " K3RPL -08", -10, txSlot.opposite(), 0L);
        DecodedSpot directed = directedWindow.spots.get(0);
        harness.book.update(directedWindow, MY_CALL, false);
        check(OperatingDisplayPolicy.compareDecodeOrder(directed, activity) < 0,
                "Newer directed reply sorts ahead of an older CQ by time only");
        StationRecord suspectActivity = harness.book.stationForCallsign("K2POT");
        // Setting K2POT's last decode method to AP is the only change before the queue is read.
        // The scenario expects that to drop K2POT below K1NEW.
        suspectActivity.lastDecodeMethod = DecodeMethod.AP;
        List<StationRecord> hunterQueue = harness.book.cqQueueRecords();
        checkEquals("K3RPL", hunterQueue.get(0).callsign,
                "Direct call to operator outranks every CQ candidate");
        checkEquals("K1NEW", hunterQueue.get(1).callsign,
                "Confirmed ordinary CQ outranks suspect activity hypothesis after direct call");
        line("  HUNTER CHRONOLOGY decode/filter/recommendation separation passed");
    }

    /**
     * The operator is at DM79 with location US-CO. Twelve CQs cover general, directed and activity
     * forms. Six must qualify, and six must be de-prioritized and trigger a selection warning. All
     * twelve stay in the queue with the qualifying ones first, display order stays by time, and
     * the POTA caller leads the qualifying group.
     */
    private void hunterDirectedCqQualificationMatrix(
            DigitalMode mode, SlotParity txSlot) {
        long now = System.currentTimeMillis();
        Harness harness = new Harness(mode, txSlot, false);
        // Built directly with an empty log and without calling setWorkedCallsigns, so geography
        // and the POTA spot are the only factors in play.
        harness.book.setHunterActivityPriority(new HunterActivityPriority(
                Collections.<QsoLogEntry>emptyList(), LogTimestamp.adifDate(now), mode,
                RadioBand.B20, MY_CALL, MY_GRID, "US-CO", ActivitySession.normal()));

        String[][] traffic = new String[][]{
                {"W1GEN", "CQ W1GEN FN31"},
                {"W1NA", "CQ NA W1NA FN31"},
                {"W1US", "CQ US W1US FN31"},
                {"W0CO", "CQ CO W0CO DM79"},
                {"G0DX", "CQ DX G0DX IO92"},
                {"W1POTA", "CQ POTA W1POTA FN31"},
                {"W0NEAR", "CQ DX W0NEAR DM78"},
                {"W5AR", "CQ AR W5AR EM35"},
                {"W7WY", "CQ WY W7WY DN71"},
                {"F1EU", "CQ EU F1EU JN18"},
                {"JA1DX", "CQ JA JA1DX PM95"},
                {"PY1SA", "CQ SA PY1SA GG87"}
        };
        ArrayList<DecodedSpot> decodes = new ArrayList<>();
        // Rows are decoded in array order. Because decode advances the clock, each later row is
        // newer than the one before.
        for (String[] row : traffic) {
            DecodeWindow window = harness.decode(
                    row[0], row[1], -10, txSlot.opposite(), 0L);
            harness.book.update(window, MY_CALL, false);
            decodes.add(window.spots.get(0));
        }
        harness.book.setActivePotaSpots(potaSpots(now, mode,
                new String[][]{{"W1POTA", "US-0001"}}), now);

        String[] eligible = new String[]{"W1GEN", "W1NA", "W1US", "W0CO", "G0DX", "W1POTA"};
        String[] outOfArea = new String[]{"W0NEAR", "W5AR", "W7WY", "F1EU", "JA1DX", "PY1SA"};
        for (String callsign : eligible) {
            check(!harness.book.isHunterPriorityDeprioritized(callsign, now),
                    callsign + " directed CQ qualifies for US-CO operator");
            checkEquals("", harness.book.hunterSelectionWarning(
                            harness.book.stationForCallsign(callsign), now),
                    callsign + " selection needs no out-of-area warning");
        }
        for (String callsign : outOfArea) {
            check(harness.book.isHunterPriorityDeprioritized(callsign, now),
                    callsign + " directed CQ is outside US-CO operator area");
            check(!harness.book.hunterSelectionWarning(
                            harness.book.stationForCallsign(callsign), now).isEmpty(),
                    callsign + " selection requires confirmation warning");
        }

        List<StationRecord> queue = harness.book.cqQueueRecords();
        checkEquals(traffic.length, queue.size(),
                "Every directed CQ remains visible in Hunter queue");
        // Once a de-prioritized station is seen, every later station must also be de-prioritized.
        // Example: eligible, eligible, de-prioritized passes, while de-prioritized followed by
        // eligible fails on the second station.
        boolean sawDeprioritized = false;
        for (StationRecord station : queue) {
            boolean deprioritized = harness.book.isHunterPriorityDeprioritized(
                    station.callsign, now);
            if (deprioritized) {
                sawDeprioritized = true;
            }
            check(!sawDeprioritized || deprioritized,
                    "No eligible CQ appears below an out-of-area CQ");
        }
        decodes.sort(OperatingDisplayPolicy::compareDecodeOrder);
        checkEquals("PY1SA", decodes.get(0).callsign,
                "Newest out-of-area CQ remains first in chronological decode display");
        checkEquals("W1GEN", decodes.get(decodes.size() - 1).callsign,
                "Oldest eligible CQ remains last in chronological decode display");
        checkEquals("W1POTA",
                harness.book.nextCqTarget().callsign,
                "Eligible CQ POTA retains activity priority within qualifying group");
        line("  DIRECTED CQ MATRIX eligible=NA/US/CO/far-DX/general/POTA "
                + "de-prioritized=near-DX/AR/WY/EU/JA/SA");
    }

    /**
     * Hunter harness with workedCallsign marked worked and two CQs: the worked station weak at
     * -18, then K1NEW at -8. Priority and spots are left to the caller.
     */
    private Harness hunterActivityQueueHarness(
            DigitalMode mode, SlotParity txSlot, String workedCallsign) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.book.setWorkedCallsigns(Collections.singletonList(workedCallsign), Collections.<String>emptyList());
        harness.book.update(harness.decode(workedCallsign, "CQ " + workedCallsign + " FN31",
                -18, txSlot.opposite(), 0L), MY_CALL, false);
        harness.book.update(harness.decode("K1NEW", "CQ K1NEW FN31", -8,
                txSlot.opposite(), 0L), MY_CALL, false);
        return harness;
    }

    /**
     * Decodes one CQ in the remote parity, feeds it to the book as Hunter traffic and returns the
     * parsed spot, so callers can sort or filter it directly.
     */
    private DecodedSpot queueHunterCq(Harness harness, String callsign, double snr) {
        DecodeWindow window = harness.decode(callsign, "CQ " + callsign + " FN31",
                snr, harness.transmitSlot.opposite(), 0L);
        harness.book.update(window, MY_CALL, false);
        return window.spots.get(0);
    }

    /**
     * Replaces the worked-callsign list with just callsign, then rebuilds the priority from
     * entries for the given mode, band and session. MY_CALL, MY_GRID and US-CO are used as the
     * operator context. The date is the ADIF date of now, so passing a later now changes the date
     * the entries are compared against.
     */
    private void setHunterPriority(StationBook book, List<QsoLogEntry> entries,
                                   long now, DigitalMode mode, RadioBand band,
                                   ActivitySession activitySession, String callsign) {
        book.setWorkedCallsigns(Collections.singletonList(callsign), Collections.<String>emptyList());
        book.setHunterActivityPriority(new HunterActivityPriority(entries,
                LogTimestamp.adifDate(now), mode, band, MY_CALL, MY_GRID,
                "US-CO", activitySession));
    }

    /**
     * Log entry recording reference as the contacted park, with the operator's session kind, id
     * and reference copied from activitySession. Grid and reports are fixed.
     */
    private static QsoLogEntry potaEntry(String callsign, String reference, long timestamp,
                                         DigitalMode mode, RadioBand band,
                                         ActivitySession activitySession) {
        return new QsoLogEntry(callsign, timestamp, mode, band.defaultFrequency(mode),
                "FN31", "-10", "-08", MY_CALL, activitySession.kind,
                activitySession.id, activitySession.reference, reference, "");
    }

    /**
     * Like potaEntry, but with a normal session, a blank park and reference stored as the summit
     * in association/summit form, such as W0C/FR-019.
     */
    private static QsoLogEntry sotaEntry(String callsign, String reference, long timestamp,
                                         DigitalMode mode, RadioBand band) {
        return new QsoLogEntry(callsign, timestamp, mode, band.defaultFrequency(mode),
                "FN31", "-10", "-08", MY_CALL, ActivityKind.NORMAL, "NORMAL",
                "", "", reference);
    }

    /**
     * Each row is {callsign, park}. All spots share the 20 m frequency for the mode, the mode
     * label and the timestamp now.
     */
    private static ArrayList<PotaSpot> potaSpots(
            long now, DigitalMode mode, String[][] callsignsAndParks) {
        ArrayList<PotaSpot> spots = new ArrayList<>();
        for (String[] item : callsignsAndParks) {
            spots.add(new PotaSpot(item[0], frequencyKhz(RadioBand.B20, mode),
                    mode.label, item[1], "SIMULATED PARK", "", now, 1_800));
        }
        return spots;
    }

    /**
     * Formats the 20 m default frequency in MHz with three decimals. Locale.US keeps the decimal
     * separator a period whatever the JVM default locale is.
     */
    private static SotaSpot sotaSpot(String callsign, String association, String summit,
                                     long timestamp, DigitalMode mode) {
        String frequencyMhz = String.format(
                Locale.US,
                "%.3f",
                RadioBand.B20.defaultFrequency(mode) / 1_000_000.0);
        return new SotaSpot(callsign, "N0SPOT", frequencyMhz, mode.label,
                association, summit, "SIMULATED SUMMIT", mode.label, timestamp);
    }

    /**
     * Integer division drops any sub-kHz part of the default frequency.
     */
    private static String frequencyKhz(RadioBand band, DigitalMode mode) {
        return Long.toString(band.defaultFrequency(mode) / 1_000L);
    }

    /**
     * The final RR73 arrives with the target in angle brackets, built through foxWindow so it
     * shares that raw-line format. The parser must still mark it directed and report the bare
     * callsign. The controller must then log the QSO and leave a courtesy 73 pending.
     */
    private void hunterBracketedFinal(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -9);
        harness.transmit(true);
        harness.receive("K1ABC", "-07", -10);
        harness.transmit(true);
        DecodeWindow finalWindow = foxWindow(harness,
                MY_CALL + " <K1ABC> RR73", -8);
        checkEquals(SpotKind.DIRECTED, finalWindow.spots.get(0).kind,
                "Bracketed known callsign remains directed");
        checkEquals("K1ABC", finalWindow.spots.get(0).callsign,
                "Bracketed callsign normalizes to active target");
        // observe and maybeLogCompletion are called here by hand because foxWindow only updates
        // the book. receive() would build its own unbracketed message.
        harness.controller.observe(finalWindow);
        harness.maybeLogCompletion("received bracketed RR73");
        checkEquals(QsoPhase.READY_TO_SEND_73, harness.controller.phase(),
                "Bracketed RR73 logs and prepares a Normal courtesy 73");
        line("  RECEIVED BRACKETED RR73 -> logged; courtesy 73 pending");
        checkContains(harness.transmit(true), " 73",
                "Bracketed RR73 receives a courtesy 73 response");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Courtesy 73 closes the retained Normal workflow");
        harness.releaseCompletedHunterToCqs();
        checkEquals("", harness.controller.targetCallsign(),
                "Bracketed final releases Hunter target");
        harness.radio.assertHealthy();
    }

    /**
     * W1AW sends an R-report to the operator while K1ABC is the target. Neither the phase nor the
     * target may change.
     */
    private void hunterOffTarget(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -10);
        harness.transmit(true);
        QsoPhase before = harness.controller.phase();
        harness.receive("W1AW", "R-02", -2);
        checkEquals(before, harness.controller.phase(),
                "Other station cannot advance Hunter QSO");
        checkEquals("K1ABC", harness.controller.targetCallsign(),
                "Hunter remains focused on selected target");
    }

    /**
     * After we call K1ABC, a decode shows K1ABC sending a report to K2XYZ. The controller must
     * stay in AWAITING_REPORT and still offer a retry message, so traffic between the target and
     * other stations does not stall our calling.
     */
    private void selectedQsoContinuesThroughBusyTraffic(
            DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -10);
        harness.transmit(true);

        // The window is parsed directly at the current slot boundary and given only to the
        // controller; the book never sees it.
        long busyWindowStart = ModeTiming.currentSlotBoundary(mode, harness.clockMillis);
        String rawLine = "BP -08 0.0 1500 ~ K2XYZ K1ABC -06";
        DecodeWindow busyWindow =
                FtxDecoderParser.parse(rawLine, mode, busyWindowStart);
        harness.controller.observe(busyWindow);

        checkEquals(QsoPhase.AWAITING_REPORT, harness.controller.phase(),
                "Busy-target traffic does not alter exchange progress");
        String retry = harness.controller.nextMessage(5);
        check(!retry.isEmpty(), "Busy-target traffic cannot pause the selected QSO retry path");
    }

    /**
     * Two separate harnesses cover both recipients of one compound Fox message. In the first,
     * W1ACT sends RR73 to another station and a report to us. In the second, our RR73 shares the
     * line with a report to another station.
     */
    private void hunterFoxCompound(DigitalMode mode, SlotParity txSlot) {
        Harness nextHunter = new Harness(mode, txSlot, false);
        nextHunter.startHunter("W1ACT", "FN31", -10);
        nextHunter.transmit(true);
        // The measured SNR is -9, so the expected reply is R-09. The -16 inside the message is the
        // Fox's report to us.
        DecodeWindow nextHunterWindow = foxWindow(nextHunter,
                "K1OLD RR73; " + MY_CALL + " <W1ACT> -16", -9);
        checkEquals(2, nextHunterWindow.spots.size(),
                "Fox compound expands into two recipient exchanges");
        checkEquals(FtxMessageType.SIGNAL_REPORT,
                nextHunterWindow.spots.get(1).messageType(),
                "Next Hunter receives the Fox signal report");
        nextHunter.controller.observe(nextHunterWindow);
        checkEquals(QsoPhase.READY_TO_SEND_R_REPORT,
                nextHunter.controller.phase(),
                "Next Hunter advances from Fox report to R-report");
        checkContains(nextHunter.controller.nextMessage(5), "R-09",
                "Next Hunter answers the Fox activator using measured SNR");

        Harness currentHunter = new Harness(mode, txSlot, false);
        currentHunter.startHunter("W1ACT", "FN31", -10);
        currentHunter.transmit(true);
        currentHunter.receive("W1ACT", "-08", -11);
        currentHunter.transmit(true);
        DecodeWindow currentHunterWindow = foxWindow(currentHunter,
                MY_CALL + " RR73; K1NEXT <W1ACT> -12", -8);
        // Index 0 is our part of the compound message, the RR73 addressed to MY_CALL.
        checkEquals(FtxMessageType.RR73,
                currentHunterWindow.spots.get(0).messageType(),
                "Current Hunter receives the Fox RR73 closeout");
        currentHunter.controller.observe(currentHunterWindow);
        currentHunter.maybeLogCompletion("received Fox compound RR73");
        checkEquals(QsoPhase.READY_TO_SEND_73,
                currentHunter.controller.phase(),
                "Fox compound RR73 logs and prepares a Normal courtesy 73");
        checkContains(currentHunter.transmit(true), " 73",
                "Current Hunter sends courtesy 73 after the Fox RR73");
        checkEquals(QsoPhase.COMPLETE, currentHunter.controller.phase(),
                "Courtesy 73 closes the retained Fox workflow");
        currentHunter.releaseCompletedHunterToCqs();
        checkEquals("", currentHunter.controller.targetCallsign(),
                "Fox compound completion releases Hunter target");
        line("  RX FOX " + currentHunterWindow.rawOutput.trim()
                + " -> logged immediately -> courtesy 73 sent");
    }

    /**
     * Parses a message at the current slot boundary of the harness clock, using a raw line with a
     * BP prefix, then feeds it to the book under the harness role. Unlike Harness.decode, it
     * neither touches the controller, advances the clock nor checks the spot count. Example: snr
     * -9 produces "BP -9 0.0 1500 ~ " followed by the message.
     */
    private DecodeWindow foxWindow(Harness harness, String message, double snr) {
        long captureStart = ModeTiming.currentSlotBoundary(harness.mode, harness.clockMillis);
        String rawLine = String.format(Locale.US, "BP %+.0f 0.0 1500 ~ %s", snr, message);
        DecodeWindow window = FtxDecoderParser.parse(
                rawLine, harness.mode, captureStart);
        harness.book.update(window, MY_CALL, harness.activator);
        return window;
    }

    /**
     * Full Activator exchange opened by a grid reply. We send report -13 from the caller's SNR,
     * receive R-08, send RR73, and sending RR73 completes the QSO.
     */
    private void activatorGrid(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.startActivator("K1ABC", "FN31", -13);
        checkEquals(QsoPhase.READY_TO_SEND_REPORT, harness.controller.phase(),
                "Grid reply prepares report");
        checkContains(harness.transmit(true), "-13", "Activator sends signal report");
        harness.receive("K1ABC", "R-08", -12);
        checkEquals(QsoPhase.READY_TO_SEND_RR73, harness.controller.phase(),
                "R-report prepares RR73");
        checkContains(harness.transmit(true), "RR73", "Activator closes with RR73");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Sent RR73 completes Activator QSO");
        harness.radio.assertHealthy();
    }

    /**
     * The caller opens with a report, so the Activator goes straight to an R-report using the
     * caller's SNR of -10. The caller's RR73 is enough for durable completion and logging, but the
     * courtesy 73 is still sent.
     */
    private void activatorFirstReport(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.startActivator("K1ABC", "-08", -10);
        checkEquals(QsoPhase.READY_TO_SEND_R_REPORT, harness.controller.phase(),
                "First report shortcut prepares R-report");
        checkContains(harness.transmit(true), "R-10", "Activator sends R-report");
        harness.receive("K1ABC", "RR73", -9);
        check(harness.controller.durableCompletionReached(),
                "Remote RR73 confirms shortcut QSO for immediate logging");
        checkEquals(QsoPhase.READY_TO_SEND_73, harness.controller.phase(),
                "Normal activity retains the courtesy 73 after logging");
        checkContains(harness.transmit(true), "73",
                "Normal activity sends the courtesy 73");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Courtesy 73 finishes the protocol workflow");
        harness.radio.assertHealthy();
    }

    /**
     * The caller opens with an R-report, so our first transmission is RR73, and sending it
     * completes the QSO.
     */
    private void activatorRReport(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.startActivator("K1ABC", "R-08", -10);
        checkEquals(QsoPhase.READY_TO_SEND_RR73, harness.controller.phase(),
                "R-report shortcut prepares RR73");
        checkContains(harness.transmit(true), "RR73", "Activator sends immediate RR73");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Immediate RR73 completes QSO");
        harness.radio.assertHealthy();
    }

    /**
     * Arms the auto-start gate at a CQ transmit time, then queues three replies of increasing
     * progress, each two slots later than the one before. The R-report caller W1RR must be
     * auto-selected. After W1RR completes, K1SIG must remain queued and the controller must stay
     * without a target.
     */
    private void activatorPileup(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        ActivatorAutoStartGate autoStartGate = new ActivatorAutoStartGate();
        long cqTransmitWindowMs = 1_000_000L;
        autoStartGate.arm(mode, cqTransmitWindowMs);
        harness.queueActivatorReply("K1GRD", "FN31", -15, 0L);
        harness.queueActivatorReply("K1SIG", "-08", -11, mode.slotMillis * 2L);
        harness.queueActivatorReply("W1RR", "R-06", -7, mode.slotMillis * 4L);
        // The gate is asked about the instant one slot after the armed time, which the scenario
        // expects to be inside the response window.
        check(autoStartGate.isResponseWindow(mode, mode.slotMillis + cqTransmitWindowMs),
                "Immediate post-CQ RX window authorizes automatic start");
        checkEquals("W1RR", harness.book.nextAutomaticReplyTarget().callsign,
                "R-report has first priority for automatic start");
        harness.selectActivatorTarget(harness.book.nextAutomaticReplyTarget());
        // consume() follows the automatic selection, so the same response window cannot start a
        // second QSO.
        autoStartGate.consume();
        checkEquals("W1RR", harness.controller.targetCallsign(),
                "Best CQ response becomes Current without an operator selection delay");
        StationRecord recommended = harness.book.nextUnworkedReplyTargetExcluding(
                harness.controller.targetCallsign());
        checkEquals("K1SIG", recommended.callsign,
                "First report is the highest recommendation after Current");
        // No semicolon means the message is not a compound that combines Current's closeout with
        // the next caller.
        String closeout = harness.controller.nextMessage(5);
        check(!closeout.contains(";"),
                "Activator uses a normal single-QSO closeout");
        checkContains(harness.transmit(true, closeout),
                "RR73",
                "Normal RR73 completes Current");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Normal RR73 completes current station");
        // completeReply is called before clear(), so the next nextReplyTarget call is expected to
        // return K1SIG.
        harness.book.completeReply("W1RR");
        harness.controller.clear();
        checkEquals("K1SIG", harness.book.nextReplyTarget().callsign,
                "Recommended station remains queued");
        checkEquals("", harness.controller.targetCallsign(),
                "Recommended station is not worked automatically");
        line("  AUTO START CQ RESPONSE -> W1RR; COMPLETE -> K1SIG remains ranked for a later CQ");
        harness.radio.assertHealthy();
    }

    /**
     * Uses consume() as the operator Stop action. A time that was authorized before Stop must be
     * refused afterwards, and the armed window must then read -1.
     */
    private void activatorStopCq(DigitalMode mode) {
        ActivatorAutoStartGate autoStartGate = new ActivatorAutoStartGate();
        long cqTransmitWindowMs = 1_500_000L;
        long responseWindowMs = mode.slotMillis + cqTransmitWindowMs;
        autoStartGate.arm(mode, cqTransmitWindowMs);
        check(autoStartGate.isResponseWindow(mode, responseWindowMs),
                "CQ response slot is authorized before operator Stop");
        autoStartGate.consume();
        check(!autoStartGate.isResponseWindow(mode, responseWindowMs),
                "Operator Stop prevents a late decode from starting a QSO");
        checkEquals(-1L, autoStartGate.cqTransmitWindowMillis(),
                "Operator Stop clears the armed CQ window");
        line("  STOP CQ -> response authorization cleared; late decode remains queued only");
    }

    /**
     * transmit(false) makes the fake radio abort. Harness then skips markTransmitted and logging,
     * so the phase must stay the same and no transmission may count as complete.
     */
    private void failedTransmit(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1ABC", "FN31", -10);
        QsoPhase before = harness.controller.phase();
        String message = harness.transmit(false);
        check(!message.isEmpty(), "Failed TX still had a prepared message");
        checkEquals(before, harness.controller.phase(),
                "Failed TX does not advance QSO state");
        checkEquals(0, harness.radio.completedTransmits,
                "Failed TX is not counted complete");
        checkEquals("RX", harness.radio.state,
                "Failed TX returns fake radio to RX");
    }

    /**
     * Sends three calls, marks the station retry-limited and clears the controller, then delivers
     * a late report eight slots later. canResumeHunterFrom must accept the station. The restarted
     * controller must send R-12, the SNR of the late decode, rather than a new call.
     */
    private void hunterLateResponseReactivates(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1LATE", "FN20", -10);
        // nextMessage(3) is read before each send, and each send moves the clock one slot past its
        // start.
        for (int attempt = 1; attempt <= 3; attempt++) {
            harness.transmit(true, harness.controller.nextMessage(3));
        }
        check(harness.controller.retryExhausted(3),
                "Hunter call reaches configured retry limit");
        harness.book.markRetryLimit("K1LATE");
        harness.controller.clear();

        DecodeWindow lateWindow = harness.decode(
                "K1LATE", MY_CALL + " K1LATE -08",
                -12, txSlot.opposite(), mode.slotMillis * 8L);
        harness.book.update(lateWindow, MY_CALL, false);
        StationRecord station = harness.book.stationForCallsign("K1LATE");
        check(QsoController.canResumeHunterFrom(station),
                "Fresh directed report is immediately resumable after retry exhaustion");
        harness.controller.startFromStation(station);
        checkEquals(QsoPhase.READY_TO_SEND_R_REPORT,
                harness.controller.phase(),
                "Late report restores the correct Hunter exchange phase");
        checkEquals("K1LATE KD0XYZ R-12", harness.controller.nextMessage(3),
                "Reactivated workflow sends an R-report instead of restarting the call");
        line("  LATE RX " + lateWindow.spots.get(0).message
                + " -> reactivated at "
                + harness.controller.phase().label);
        harness.radio.assertHealthy();
    }

    /**
     * With K1CUR selected, three new replies arrive. Current must not change, and the
     * recommendation must be K1BST, whose R-report outranks the others despite having the weakest
     * SNR.
     */
    private void activatorKeepsListeningWithoutAutoSelection(
            DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.queueActivatorReply("K1CUR", "R-08", -10, 0L);
        harness.selectActivatorTarget(harness.book.replyStationForCallsign("K1CUR"));

        harness.queueActivatorReply(
                "K1GRD", "FN20", -5, mode.slotMillis * 2L);
        harness.queueActivatorReply(
                "K1RPT", "-12", -12, mode.slotMillis * 2L);
        harness.queueActivatorReply(
                "K1BST", "R-16", -16, mode.slotMillis * 2L);
        checkEquals("K1CUR", harness.controller.targetCallsign(),
                "New replies cannot replace selected Current");
        checkEquals("K1BST",
                harness.book.nextAutomaticReplyTargetExcluding("K1CUR").callsign,
                "Queue reprioritizes the most advanced new response");

        String normal = harness.controller.nextMessage(5);
        check(!normal.contains(";"),
                "Recommendation cannot alter the current QSO closeout");
        harness.transmit(true, normal);
        harness.book.completeReply("K1CUR");
        harness.controller.clear();
        checkEquals("K1BST", harness.book.nextAutomaticReplyTarget().callsign,
                "Recommendation remains queued after normal completion");
        checkEquals("", harness.controller.targetCallsign(),
                "Normal completion waits for operator selection");
        line("  LISTENED DURING CURRENT -> K1BST recommended; no automatic QSO");
        harness.radio.assertHealthy();
    }

    /**
     * Ten callers with mixed grid, report and R-report openings, followed by a series of stresses:
     * a break-in R-report, repeated calls, Current fading to its retry limit, a silent caller
     * reaching standby, shortcut openings and an aborted transmission. Each step checks the queue
     * size, the ordering or the controller phase.
     */
    private void activatorAdversarialPileup(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.queueActivatorReply("K1CUR", "FN31", -8, 0L);
        harness.queueActivatorReply("K1BRK", "FN20", -10, 0L);
        harness.queueActivatorReply("K1JMP", "R-04", -4, 0L);
        harness.queueActivatorReply("K1FAST", "-06", -6, 0L);
        harness.queueActivatorReply("K1FAD", "FN21", -18, 0L);
        harness.queueActivatorReply("K1POT", "FN22", -15, 0L);
        harness.queueActivatorReply("K2POT", "-16", -16, 0L);
        harness.queueActivatorReply("K1LIN", "FN23", -12, 0L);
        harness.queueActivatorReply("K1WEK", "FN24", -24, 0L);
        harness.queueActivatorReply("K1LAT", "-20", -20, 0L);
        checkEquals(10, harness.book.replyQueueRecords().size(),
                "All ten callers are represented once in the pileup queue");

        long now = System.currentTimeMillis();
        // POTA spots for K1POT and K2POT, using the literal 14074 kHz, give those two callers
        // activity priority.
        harness.book.setActivePotaSpots(Arrays.asList(
                new PotaSpot("K1POT", "14074", mode.label, "US-1001",
                        "Pileup Park One", "", now, 1_800),
                new PotaSpot("K2POT", "14074", mode.label, "US-1002",
                        "Pileup Park Two", "", now, 1_800)), now);

        StationRecord cur = harness.book.replyStationForCallsign("K1CUR");
        harness.selectActivatorTarget(cur);
        // The arrival time is captured before the repeated calls below, which must leave it
        // unchanged.
        long originalArrival = harness.book.replyStationForCallsign("K1LIN").replyQueuedAtMillis;
        checkContains(harness.transmit(true), "K1CUR", "Current receives the initial report");
        checkEquals(QsoPhase.AWAITING_R_REPORT, harness.controller.phase(),
                "Current waits for its R-report after our report");

        DecodeWindow breakIn = harness.decode(
                "K1BRK", MY_CALL + " K1BRK R-02", -2, txSlot.opposite(), 0L);
        harness.book.update(breakIn, MY_CALL, true);
        check(!harness.controller.observe(breakIn),
                "Off-target R-report cannot advance or replace Current");
        checkEquals("K1CUR", harness.controller.targetCallsign(),
                "Current remains selected while another caller breaks in");
        checkEquals(QsoPhase.AWAITING_R_REPORT, harness.controller.phase(),
                "Break-in traffic leaves Current exchange phase unchanged");
        // A negative compareReply result means the first station ranks ahead of the second.
        check(QueuePriority.compareReply(
                harness.book.replyStationForCallsign("K1BRK"),
                harness.book.replyStationForCallsign("K1LIN"),
                System.currentTimeMillis()) < 0,
                "R-report escalation outranks an ordinary grid caller when neither is pinned");
        // Repeated CQ replies are updates to one caller, not additional
        // queue members or a way to advance the caller's true arrival time.
        for (int repeat = 0; repeat < 3; repeat++) {
            harness.queueActivatorReply("K1LIN", "FN23", -12, 0L);
        }
        checkEquals(originalArrival, harness.book.replyStationForCallsign("K1LIN").replyQueuedAtMillis,
                "Repeated calls do not forge an earlier queue-arrival timestamp");
        checkEquals(10, harness.book.replyQueueRecords().size(),
                "Repeated calls do not create duplicate queue rows");
        line("  OBSERVE SAFE · break-ins stay queued and Current remains stable");

        // Keeps sending the current message until the controller reports the limit of three is
        // used. Each send moves the clock one slot.
        while (!harness.controller.retryExhausted(3)) {
            harness.transmit(true, harness.controller.nextMessage(3));
        }
        harness.book.markRetryLimit("K1CUR");
        harness.controller.clear();
        checkEquals("RETRY LIMIT", harness.book.stationForCallsign("K1CUR").stateLabel,
                "Faded Current records that the attempt reached its retry limit");
        // Ten callers minus the faded Current leaves nine queue rows.
        checkEquals(9, harness.book.replyQueueRecords().size(),
                "Faded Current leaves the queue without discarding waiting callers");
        checkEquals("K2POT", harness.book.nextAutomaticReplyTarget().callsign,
                "Most advanced POTA caller receives automatic priority after Current fades");
        line("  OBSERVE SAFE · faded Current drops; queue survives; POTA priority resumes");
        line("  OBSERVE SAFE · Current fade preserves automatic ranking");

        StationRecord fadedWaiting = harness.book.replyStationForCallsign("K1FAD");
        check(fadedWaiting != null, "Faded waiting station remains represented");
        // The clock is set to exactly the standby threshold after K1FAD was last heard. An empty
        // RX window is then fed, so the book re-evaluates freshness at that time.
        long standbyAt = fadedWaiting.lastHeardMillis
                + ActivatorQueueFreshness.standbyAfterMillis(mode);
        harness.clockMillis = standbyAt;
        harness.book.update(new DecodeWindow(
                        mode, standbyAt, "later empty receive window",
                        Collections.<DecodedSpot>emptyList()),
                MY_CALL, true);
        fadedWaiting = harness.book.replyStationForCallsign("K1FAD");
        check(harness.book.replyQueueRecords().stream()
                        .anyMatch(station -> "K1FAD".equals(station.callsign)),
                "Silent waiting station remains visible after moving to standby");
        check(fadedWaiting.isReplyStandby(harness.book.queueReferenceMillis()),
                "Silent caller enters standby only after the patient slot-based window");
        // K2POT calls again, refreshing it while K1FAD stays in standby.
        harness.queueActivatorReply("K2POT", "-14", -14, 0L);
        checkEquals("K2POT", harness.book.nextAutomaticReplyTarget().callsign,
                "Fresh caller is automatically eligible while standby caller remains manual");
        line("  OBSERVE SAFE · silent caller stays visible as Standby after the patient slot window");

        StationRecord shortcut = harness.book.replyStationForCallsign("K1JMP");
        harness.selectActivatorTarget(shortcut);
        checkEquals(QsoPhase.READY_TO_SEND_RR73, harness.controller.phase(),
                "Unsolicited R-report starts at RR73 shortcut phase");
        checkEquals("K1JMP KD0XYZ RR73", harness.controller.nextMessage(3),
                "Shortcut caller bypasses report exchange based on received R-report");
        line("  OBSERVE RISK · an unsolicited R-report is trusted as prior exchange evidence");
        harness.book.completeReply("K1JMP");
        harness.controller.clear();

        StationRecord fast = harness.book.replyStationForCallsign("K1FAST");
        harness.selectActivatorTarget(fast);
        checkEquals(QsoPhase.READY_TO_SEND_R_REPORT, harness.controller.phase(),
                "Unsolicited signal report starts at R-report shortcut phase");
        checkContains(harness.controller.nextMessage(3), " R-", "Signal-report shortcut bypasses our initial signal report");
        line("  OBSERVE SUPPORTED · a directed signal report starts the shortened exchange");
        harness.book.completeReply("K1FAST");
        harness.controller.clear();

        StationRecord protectedTarget = harness.book.replyStationForCallsign("K1POT");
        harness.selectActivatorTarget(protectedTarget);
        // The false transmit stands for an SWR abort. markTransmitted is skipped, so both the
        // phase and the next message must be unchanged.
        QsoPhase beforeSwr = harness.controller.phase();
        String protectedMessage = harness.controller.nextMessage(3);
        harness.transmit(false, protectedMessage);
        checkEquals(beforeSwr, harness.controller.phase(), "SWR-aborted frame is not counted as transmitted");
        checkEquals("RX", harness.radio.state, "SWR protection simulation returns the radio to RX");
        checkEquals(protectedMessage, harness.controller.nextMessage(3),
                "The same required message remains available after SWR abort");
        line("  OBSERVE SAFE · SWR abort preserves QSO phase and required message");
        line("  OBSERVE UX · operator must explicitly retry after SWR protection");
        harness.radio.assertHealthy();
    }
    /**
     * Hunter exchange ending with a received 73, followed by the same 73 decoded again.
     * completionHandled stops the second callback from logging. The record's sent report is -07,
     * the first 73's SNR, because logging happened on that first decode.
     */
    private void received73LogsExactlyOnce(DigitalMode mode, SlotParity txSlot) {
        int beforeLogs = logLedger.records.size();
        Harness harness = new Harness(mode, txSlot, false);
        harness.startHunter("K1SVN", "FN31", -10);
        harness.transmit(true);
        harness.receive("K1SVN", "-08", -9);
        harness.transmit(true);
        harness.receive("K1SVN", "73", -7);
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Received 73 completes Hunter QSO");
        checkEquals(beforeLogs + 1, logLedger.records.size(),
                "First completion callback commits one record");

        // Final-stage/deeper decoding can surface the identical RX payload a moment later.
        harness.receive("K1SVN", "73", -6);
        checkEquals(beforeLogs + 1, logLedger.records.size(),
                "Duplicate final decode and callback cannot duplicate log");
        SimulatedLogRecord record = logLedger.records.get(logLedger.records.size() - 1);
        checkEquals("K1SVN", record.callsign, "Exact-once record belongs to active target");
        checkEquals("-07", record.rstSent,
                "Log intentionally refreshes sent report from the latest target decode SNR");
        checkEquals("-08", record.rstReceived, "Log preserves remote signal report");
        line("  LOG EXACT-ONCE K1SVN after duplicate 73");
        harness.radio.assertHealthy();
    }


    /**
     * Checks ModeTiming's late-start rules on plain arithmetic, without a harness. now is placed
     * on a boundary of the requested parity: 200 slots in, plus one more slot if that boundary has
     * the other parity.
     */
    private void lateScheduling(DigitalMode mode, SlotParity txSlot) {
        long now = mode.slotMillis * 200L;
        SlotParity currentSlot = SlotParity.at(now, mode);
        if (currentSlot != txSlot) {
            now += mode.slotMillis;
        }

        // cutoffForNow is the latest preparation time that still uses the slot at now: the useful
        // late-start offset, minus the 400 ms lead, past now. For example, if the offset were 2000
        // ms, the cutoff would be now + 1600, and preparing at now + 1601 must defer.
        long cutoffForNow =
                ModeTiming.usefulLateTransmitStartOffsetMillis(mode) + now - TX_PREPARE_LEAD_MILLIS;
        long secondHalfStart = ModeTiming.transmitSlotBoundary(
                mode, txSlot, cutoffForNow, TX_PREPARE_LEAD_MILLIS);
        checkEquals(now, secondHalfStart,
                "Late TX uses the current same-parity slot within its safety margin");

        // One millisecond past the cutoff must move the start to at least two slots later, the
        // next boundary with the same parity.
        long deferred = ModeTiming.transmitSlotBoundary(
                mode, txSlot, cutoffForNow + 1L, TX_PREPARE_LEAD_MILLIS);
        check(deferred >= now + mode.slotMillis * 2L,
                "Late TX defers to next same-parity slot");
        checkEquals(txSlot, SlotParity.at(deferred, mode),
                "Deferred TX retains requested parity");
        check(deferred - (cutoffForNow + 1L) >= mode.slotMillis,
                "Late TX cannot start after the bounded cutoff");

        // A start already prepared for now, but refreshed after the cutoff, must also move two
        // slots on instead of being kept with a shortened waveform.
        long stalePreparedStart = ModeTiming.refreshPreparedTransmitBoundary(
                mode, txSlot, now, cutoffForNow + 1L, TX_PREPARE_LEAD_MILLIS);
        check(stalePreparedStart >= now + mode.slotMillis * 2L,
                "Prepared TX after cutoff defers instead of over-truncating the waveform");
        checkEquals(txSlot, SlotParity.at(stalePreparedStart, mode),
                "Stale prepared TX retains requested parity");

        // Targeted fallback check. RX returns one slot after now, and 150 is passed through
        // unchanged. Running is allowed exactly at the deadline minus the reserve and refused one
        // millisecond later.
        long rxReturnedAt = now + mode.slotMillis;
        long reserve = ModeTiming.targetedFallbackReserveMillis(mode);
        long reserveDeadline = ModeTiming.nextResponsePttDeadline(
                mode, rxReturnedAt, 150L);
        check(ModeTiming.canRunTargetedFallback(
                        mode, rxReturnedAt, reserveDeadline - reserve, 150L),
                "Targeted decode is allowed with its full execution reserve");
        check(!ModeTiming.canRunTargetedFallback(
                        mode, rxReturnedAt, reserveDeadline - reserve + 1L,
                        150L),
                "Targeted decode is skipped rather than consuming the next PTT margin");
    }

    /**
     * K1OLD is marked worked today before the Activator exchange, so maybeLogCompletion takes the
     * suppress branch: no record is added and one suppression is counted. auditLog expects exactly
     * one suppression per configuration, which this scenario provides.
     */
    private void duplicateLogSuppression(DigitalMode mode, SlotParity txSlot) {
        int beforeLogs = logLedger.records.size();
        int beforeSuppressions = logLedger.duplicateSuppressions;
        Harness harness = new Harness(mode, txSlot, true);
        harness.book.markWorkedToday("K1OLD");
        harness.startActivator("K1OLD", "R-08", -10);
        harness.transmit(true);
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Worked closeout completes normally");
        checkEquals(beforeLogs, logLedger.records.size(),
                "Worked closeout creates no duplicate log entry");
        checkEquals(beforeSuppressions + 1, logLedger.duplicateSuppressions,
                "Duplicate suppression event is recorded");
    }

    /**
     * Skips the final step, so the QSO completes without sending RR73, and queues it for
     * confirmation instead of committing. It then confirms twice. The second confirmation reaches
     * commit with an operation id that is already stored, which returns early without adding a
     * record.
     */
    private void pendingLogConfirmation(DigitalMode mode, SlotParity txSlot) {
        int beforeLogs = logLedger.records.size();
        int beforePending = logLedger.pendingCreated;
        Harness harness = new Harness(mode, txSlot, true);
        harness.startActivator("K1PEND", "R-08", -9);
        String skipped = harness.controller.skipCurrentStep();
        checkEquals("RR73 / RRR", skipped, "Final step is skipped deliberately");
        checkEquals(QsoPhase.COMPLETE, harness.controller.phase(),
                "Skipped final reaches confirmation state");
        harness.queuePendingLog("final message skipped");
        checkEquals(beforeLogs, logLedger.records.size(),
                "Pending log is not committed automatically");
        checkEquals(beforePending + 1, logLedger.pendingCreated,
                "Pending confirmation event is recorded");
        harness.confirmPendingLog();
        checkEquals(beforeLogs + 1, logLedger.records.size(),
                "Confirmed pending log is committed once");
        harness.confirmPendingLog();
        checkEquals(beforeLogs + 1, logLedger.records.size(),
                "Repeated confirmation cannot duplicate log");
    }

    /**
     * K1SNAP queues an R-report to us, then sends RR73 to another station. The station history
     * must follow the newest message, while the reply queue keeps the directed R-08 at -17 dB.
     */
    private void activatorReplySnapshot(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.queueActivatorReply("K1SNAP", "R-08", -17, 0L);
        DecodeWindow offTarget = harness.decode(
                "K1SNAP", "W9XYZ K1SNAP RR73", -4, txSlot.opposite(), mode.slotMillis * 2L);
        harness.book.update(offTarget, MY_CALL, true);
        checkEquals(FtxMessageType.RR73,
                harness.book.stationForCallsign("K1SNAP").lastMessageType,
                "Station history records the newest off-target exchange");
        StationRecord queued = harness.book.nextReplyTarget();
        check(queued != null, "Directed reply remains queued");
        checkEquals(FtxMessageType.R_SIGNAL_REPORT, queued.lastMessageType,
                "Queue retains the exact directed QSO state");
        checkEquals("R-08", queued.report, "Queue retains the directed report");
        checkEquals(-17.0, queued.lastSnr, "Queue retains the directed SNR");
        line("  DIRECTED SNAPSHOT K1SNAP R-08 -17dB retained after off-target RR73");
    }

    /**
     * While K1PEND is marked pending completion, a new reply must not bring it back into the
     * Activator queue. Once the mark is cleared, the next reply is queued with its new report.
     */
    private void pendingCompletionSuppressesRequeue(DigitalMode mode, SlotParity txSlot) {
        Harness harness = new Harness(mode, txSlot, true);
        harness.queueActivatorReply("K1PEND", "R-08", -12, 0L);
        harness.book.markPendingCompletion("K1PEND");
        harness.queueActivatorReply("K1PEND", "R-06", -10, mode.slotMillis * 2L);
        check(harness.book.isPendingCompletion("K1PEND"),
                "Failed or pending log owns the callsign");
        checkEquals(null, harness.book.nextReplyTarget(),
                "Pending completion cannot reenter Activator queue");

        harness.book.clearPendingCompletion("K1PEND");
        harness.queueActivatorReply("K1PEND", "R-04", -8, mode.slotMillis * 2L);
        checkEquals("K1PEND", harness.book.nextReplyTarget().callsign,
                "Resolved pending completion can receive new traffic");
        checkEquals("R-04", harness.book.nextReplyTarget().report,
                "Requeued station uses the new directed state");
        line("  PENDING COMPLETION SUPPRESSED REQUEUE -> restored after resolution");
    }
    /**
     * Takes a QSO lease for one slot, simulates a radio preflight failure by throwing, and
     * releases the lease in finally so cleanup runs whatever the try block does. Afterwards the
     * interval must be free for RX capture.
     */
    private void txReservationPreflightFailure(DigitalMode mode, SlotParity txSlot) {
        TxReservation transmitter = new TxReservation();
        // The next slot boundary of the transmit parity after 200 slots gives a deterministic
        // start time.
        long start = ModeTiming.nextSlotBoundary(mode, txSlot, mode.slotMillis * 200L);
        TxReservation.Lease lease = transmitter.tryAcquire(
                TxReservation.Source.QSO, start, start + mode.slotMillis);
        check(lease != null, "QSO obtains the TX controller lease");
        check(transmitter.isReserved(), "TX interval is reserved before radio preflight");
        check(transmitter.overlaps(start, mode.slotMillis),
                "RX capture sees reserved TX overlap");
        try {
            throw new IllegalStateException("simulated radio preflight failure");
        } catch (IllegalStateException ex) {
            line("  RADIO PREFLIGHT FAILED -> outer cleanup");
        } finally {
            transmitter.release(lease);
        }
        check(!transmitter.isReserved(), "Outer cleanup releases TX reservation");
        check(!transmitter.overlaps(start, mode.slotMillis),
                "Released reservation cannot suppress a later RX window");
    }

    /**
     * Three sources try to take the same interval. Only the first QSO lease may succeed. A
     * rejected null lease must not release the owner, and Auto CQ may take the following interval
     * only after the QSO lease is released.
     */
    private void competingTxSignals(DigitalMode mode, SlotParity txSlot) {
        TxReservation transmitter = new TxReservation();
        long start = ModeTiming.nextSlotBoundary(mode, txSlot, mode.slotMillis * 220L);

        TxReservation.Lease qso = transmitter.tryAcquire(
                TxReservation.Source.QSO, start, start + mode.slotMillis);
        TxReservation.Lease autoCq = transmitter.tryAcquire(
                TxReservation.Source.AUTO_CQ, start, start + mode.slotMillis);
        TxReservation.Lease duplicateQso = transmitter.tryAcquire(
                TxReservation.Source.QSO, start, start + mode.slotMillis);
        check(qso != null, "First TX signal obtains controller ownership");
        check(autoCq == null, "Competing Auto CQ signal is rejected");
        check(duplicateQso == null, "Duplicate QSO signal is rejected");
        checkEquals(TxReservation.Source.QSO, transmitter.source(),
                "Rejected signals cannot overwrite the QSO owner");
        check(!transmitter.release(autoCq),
                "Rejected signal cannot release the winning owner");
        checkEquals(TxReservation.Source.QSO, transmitter.source(),
                "Wrong cleanup cannot clear the winning owner");
        check(transmitter.release(qso), "Winning QSO signal releases its own lease");

        TxReservation.Lease nextAutoCq = transmitter.tryAcquire(
                TxReservation.Source.AUTO_CQ,
                start + mode.slotMillis,
                start + mode.slotMillis * 2L);
        check(nextAutoCq != null, "Auto CQ may acquire the controller after QSO cleanup");
        checkEquals(TxReservation.Source.AUTO_CQ, transmitter.source(),
                "Controller transfers ownership only after explicit release");
        transmitter.release(nextAutoCq);
        line("  TX CONTROLLER QSO/CQ/DUPLICATE SIGNALS -> exactly one owner");
    }

    /**
     * Part one: an early AP decode and a final BP decode of the same report must both update the
     * controller, but only the first may change the phase. Part two: an Activator draft prepared
     * before a late R-report must not be accepted as the frame that was sent.
     */
    private void stagedDecodeMetadataRefresh(DigitalMode mode, SlotParity txSlot) {
        QsoController controller = new QsoController();
        controller.configureStation(MY_CALL, MY_GRID);
        StationRecord hunterTarget = new StationRecord("K1META");
        hunterTarget.mode = mode;
        hunterTarget.receiveSlot = txSlot;
        hunterTarget.audioFrequency = 1430;
        hunterTarget.lastSnr = -18.0;
        controller.startFreshFromStation(hunterTarget);
        controller.markTransmitted(controller.nextMessage(5));
        checkEquals(QsoPhase.AWAITING_REPORT, controller.phase(),
                "Metadata scenario waits for first report");

        long captureStart = ModeTiming.nextSlotBoundary(
                mode, txSlot.opposite(), mode.slotMillis * 200L);
        DecodeWindow early = observationWindow(
                mode, captureStart, -18.0, 1430, DecodeMethod.AP, "K1META");
        DecodeWindow finalWindow = observationWindow(
                mode, captureStart, -9.0, 1527, DecodeMethod.BP, "K1META");

        QsoObservationTracker tracker = new QsoObservationTracker();
        // tracker.fresh returns the window with already-seen payloads removed. The early AP decode
        // is new, so it reaches the controller and advances the phase.
        check(controller.observe(tracker.fresh(early, "EARLY")),
                "Early decode can influence the next TX decision");
        checkEquals("-18", controller.receivedReport(), "Early SNR seeds sent report");
        // The final BP decode carries the same payload, so observe returns false (no phase
        // change), while SNR and audio frequency are refreshed from it.
        check(!controller.observe(tracker.fresh(finalWindow, "FINAL")),
                "Final duplicate payload refreshes metadata without a second transition");
        checkEquals("-09", controller.receivedReport(), "Final SNR refreshes sent report");
        checkEquals(1527, controller.targetAudioFrequency(),
                "Final decode refreshes target audio frequency");

        // A third pass of the same final window is filtered out completely.
        checkEquals(0, tracker.fresh(finalWindow, "FINAL").spots.size(),
                "Repeated final-stage decode is deduplicated");

        StationRecord activatorTarget = new StationRecord("K1RACE");
        activatorTarget.mode = mode;
        activatorTarget.receiveSlot = txSlot;
        activatorTarget.audioFrequency = 1500;
        activatorTarget.lastSnr = -12.0;
        activatorTarget.lastMessageType = FtxMessageType.DIRECTED_GRID;
        QsoController activatorController = new QsoController();
        activatorController.configureStation(MY_CALL, MY_GRID);
        activatorController.startActivatorFromStation(activatorTarget);
        // prepared is the report drafted before R-08 arrives. After observe, the controller's next
        // message becomes RR73, so the two differ.
        String prepared = activatorController.nextMessage(5);
        DecodeWindow late = observationWindow(
                mode, captureStart, -8.0, 1500, DecodeMethod.BP,
                "K1RACE", "R-08");
        check(activatorController.observe(late),
                "Final R-report supersedes the early armed signal report");
        String regenerated = activatorController.nextMessage(5);
        check(!activatorController.markTransmittedIfExpected(prepared, regenerated),
                "Stale early draft cannot advance the final exchange phase");
        checkEquals(QsoPhase.READY_TO_SEND_RR73,
                activatorController.phase(),
                "Superseded draft leaves RR73 pending");
        check(activatorController.markTransmittedIfExpected(regenerated, regenerated),
                "Replacement RR73 advances only when its exact frame completes");
        line("  STAGED METADATA AP -18/1430Hz -> BP -09/1527Hz");
    }

    /**
     * Builds a one-spot window without the parser: a directed message from remoteCall to MY_CALL
     * with the given payload, timed at the waveform start inside the capture slot and tagged with
     * the given decode method. The raw output is the message text.
     */
    private DecodeWindow observationWindow(
            DigitalMode mode, long captureStart, double snr, int audioFrequency,
            DecodeMethod method, String remoteCall, String payload) {
        DecodedSpot spot = new DecodedSpot(
                mode, captureStart + mode.txWaveformStartMillis(), snr, 0.0,
                audioFrequency, MY_CALL + " " + remoteCall + " " + payload,
                SpotKind.DIRECTED, SlotParity.at(captureStart, mode),
                remoteCall, MY_CALL, null, payload, method);
        return new DecodeWindow(mode, captureStart, spot.message,
                Collections.singletonList(spot));
    }

    /**
     * Same as the payload overload, but with the payload fixed at -08 and an empty raw-output
     * string.
     */
    private DecodeWindow observationWindow(
            DigitalMode mode, long captureStart, double snr, int audioFrequency,
            DecodeMethod method, String remoteCall) {
        List<DecodedSpot> spots = new ArrayList<>();
        spots.add(new DecodedSpot(
                mode, captureStart + mode.txWaveformStartMillis(), snr, 0.0,
                audioFrequency, MY_CALL + " " + remoteCall + " -08",
                SpotKind.DIRECTED, SlotParity.at(captureStart, mode), remoteCall,
                MY_CALL, null, "-08", method));
        return new DecodeWindow(mode, captureStart, "", spots);
    }

    /**
     * Checks the whole ledger after all configurations: commit order, the required fields of each
     * record, and exact pending and suppression totals.
     */
    private void auditLog() {
        line("");
        line("============================================================");
        line("LOG REVIEW");
        long previousSequence = 0L;
        for (SimulatedLogRecord record : logLedger.records) {
            // Sequences must strictly increase, starting above 0. The ledger assigns 1, 2, 3 and
            // so on in commit order.
            check(record.sequence > previousSequence,
                    "Log records preserve commit order");
            previousSequence = record.sequence;
            check(!record.operationId.isEmpty(), "Log record has operation identity");
            check(!record.callsign.isEmpty(), "Log record has remote callsign");
            checkEquals(MY_CALL, record.stationCallsign, "Log record has operator callsign");
            check(record.mode != null, "Log record has digital mode");
            // Harness.beginOperation forces the start to at least 1, which is what lets this check
            // pass.
            check(record.qsoStartMillis > 0L, "Log record has QSO start time");
            check(record.frequencyHz > 0L, "Log record has frequency");
            check(!record.rstSent.isEmpty(), "Log record has sent report");
            check(!record.rstReceived.isEmpty(), "Log record has received report");
        }
        check(logLedger.records.size() > 0, "Log review has committed records");
        // Exact equality, not a minimum: one pending log per configuration, from
        // pendingLogConfirmation. Any other path that queues a pending log, such as a failed
        // commit in maybeLogCompletion, would make this check fail.
        check(logLedger.pendingCreated == DigitalMode.values().length * SlotParity.values().length,
                "Every mode/slot configuration exercised skipped-final pending logs");
        check(logLedger.duplicateSuppressions == DigitalMode.values().length * SlotParity.values().length,
                "Every mode/slot configuration exercised duplicate suppression");
        line("PASS · reviewed " + logLedger.records.size() + " committed records");
        line("Pending confirmations: " + logLedger.pendingCreated);
        line("Duplicate suppressions: " + logLedger.duplicateSuppressions);
    }

    /**
     * Counts the assertion before testing it, so failed assertions are included in the total. A
     * failure throws AssertionError, which scenario() or runSuite catches.
     */
    private void check(boolean condition, String message) {
        assertionCount++;
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * A null actual fails the check instead of throwing NullPointerException. The message shows
     * both the expected substring and the actual text.
     */
    private void checkContains(String actual, String expected, String message) {
        check(actual != null && actual.contains(expected),
                message + " (expected '" + expected + "' in '" + actual + "')");
    }

    /**
     * Compares with equals on the boxed values, so the types must match as well as the values. An
     * Integer never equals a Long or a Double with the same number.
     */
    private void checkEquals(Object expected, Object actual, String message) {
        check(expected == null ? actual == null : expected.equals(actual),
                message + " (expected=" + expected + ", actual=" + actual + ")");
    }

    private void line(String value) {
        transcript.append(value).append('\n');
    }

    /**
     * Normalizes a report for the log: null becomes empty, text is trimmed and uppercased, and one
     * leading R is removed. Example: " r-08" becomes "-08", while "-12" stays "-12".
     */
    private static String cleanReport(String value) {
        String report = value == null ? "" : value.trim().toUpperCase(Locale.US);
        return report.startsWith("R") ? report.substring(1) : report;
    }

    /**
     * Body of one scenario, supplied as a lambda. It signals failure only by throwing.
     */
    private interface ScenarioBody {
        void run();
    }

    /**
     * One simulated log entry. Every text field passes through safe(), so it is trimmed,
     * uppercased and never null. sequence stays 0 until the ledger commits the record.
     */
    private static final class SimulatedLogRecord {
        long sequence;
        final String operationId;
        final String callsign;
        final long qsoStartMillis;
        final DigitalMode mode;
        final long frequencyHz;
        final String gridSquare;
        final String rstSent;
        final String rstReceived;
        final String stationCallsign;
        final OperatingMode sourceMode;
        final String reason;

        SimulatedLogRecord(String operationId, String callsign, long qsoStartMillis,
                           DigitalMode mode, long frequencyHz, String gridSquare,
                           String rstSent, String rstReceived,
                           String stationCallsign, OperatingMode sourceMode,
                           String reason) {
            this.operationId = safe(operationId);
            this.callsign = safe(callsign);
            this.qsoStartMillis = qsoStartMillis;
            this.mode = mode;
            this.frequencyHz = frequencyHz;
            this.gridSquare = safe(gridSquare);
            this.rstSent = safe(rstSent);
            this.rstReceived = safe(rstReceived);
            this.stationCallsign = safe(stationCallsign);
            this.sourceMode = sourceMode;
            this.reason = safe(reason);
        }

        /**
         * Text for the LOG COMMIT transcript line. It reads labels from mode and sourceMode, so
         * both must be non-null.
         */
        String summary() {
            return callsign + " · " + mode.label + " · " + sourceMode.label
                    + " · sent " + rstSent + " · received " + rstReceived
                    + " · " + reason;
        }

        private static String safe(String value) {
            return value == null ? "" : value.trim().toUpperCase(Locale.US);
        }
    }

    /**
     * Inner class, not static, so it can write to the simulator's transcript. It keeps committed
     * records in commit order, the committed operation ids used for idempotence, and counters for
     * pending and suppressed logs that runSuite and auditLog read.
     */
    private final class SimulatedLogLedger {
        final List<SimulatedLogRecord> records = new ArrayList<>();
        final List<String> committedOperationIds = new ArrayList<>();
        int pendingCreated;
        int duplicateSuppressions;
        /**
         * When set, the next commit of a new operation id fails once, and the flag clears itself.
         */
        boolean failNextCommit;
        /**
         * Last sequence handed out. It starts at 0, so the first commit gets 1, which satisfies
         * auditLog's strictly-increasing check starting from 0.
         */
        long sequence;

        /**
         * Returns true without storing anything for a null record or an operation id that is
         * already committed, so repeated commits are idempotent. Returns false for an injected
         * failure. Otherwise it assigns the next sequence and stores the record. The duplicate
         * check runs before the failure flag, so a repeated id never uses up an injected failure.
         */
        boolean commit(SimulatedLogRecord record) {
            if (record == null || committedOperationIds.contains(record.operationId)) {
                line("  LOG IDEMPOTENT " + (record == null ? "-" : record.operationId));
                return true;
            }
            if (failNextCommit) {
                failNextCommit = false;
                line("  LOG WRITE FAILED " + record.callsign);
                return false;
            }
            record.sequence = ++sequence;
            committedOperationIds.add(record.operationId);
            records.add(record);
            line("  LOG COMMIT " + record.summary());
            return true;
        }

        void failNextCommit() {
            failNextCommit = true;
        }

        /**
         * Only counts and prints. The record itself is kept by the Harness in pendingLog, not by
         * the ledger.
         */
        void queuePending(SimulatedLogRecord record, String reason) {
            pendingCreated++;
            line("  LOG PENDING " + record.callsign + " · " + reason);
        }

        /**
         * Goes through commit, so confirming a record whose operation id is already committed adds
         * nothing and prints LOG IDEMPOTENT.
         */
        void confirm(SimulatedLogRecord record) {
            line("  LOG CONFIRM " + record.callsign);
            commit(record);
        }

        /**
         * Counts a suppressed log for auditLog and prints it. No record is created.
         */
        void suppressDuplicate(String operationId, String callsign, String reason) {
            duplicateSuppressions++;
            line("  LOG SUPPRESS DUPLICATE " + callsign + " · " + reason + " · " + operationId);
        }
    }

    /**
     * Per-scenario setup of a QsoController, a StationBook and a FakeRadio for one mode, transmit
     * slot and role, with a simulated clock. decode and transmit move clockMillis forward, and the
     * operation fields track how the current QSO is being logged. It is an inner class so its
     * checks and lines reach the shared counters, transcript and ledger.
     */
    private final class Harness {
        final QsoController controller = new QsoController();
        final StationBook book = new StationBook();
        final FakeRadio radio = new FakeRadio();
        final DigitalMode mode;
        final SlotParity transmitSlot;
        final boolean activator;
        /**
         * Simulated time in milliseconds. It starts 200 slots in and moves forward only through
         * decode and transmit, except where a scenario assigns it directly.
         */
        long clockMillis;

        /**
         * operationId, qsoStartMillis, pendingLog and completionHandled describe the QSO last
         * started by beginOperation. completionHandled stops maybeLogCompletion from logging the
         * same QSO twice.
         */
        String operationId = "";
        long qsoStartMillis;
        SimulatedLogRecord pendingLog;
        boolean completionHandled;

        Harness(DigitalMode mode, SlotParity transmitSlot, boolean activator) {
            this.mode = mode;
            this.transmitSlot = transmitSlot;
            this.activator = activator;
            this.clockMillis = mode.slotMillis * 200L;
            controller.configureStation(MY_CALL, MY_GRID);
        }

        /**
         * Decodes a CQ from callsign in the remote parity and adds it to the book as Hunter
         * traffic. It then starts the controller fresh from that station's record and opens a new
         * operation for logging.
         */
        void startHunter(String callsign, String grid, double snr) {
            DecodeWindow call = decode(callsign, "CQ " + callsign + " " + grid,
                    snr, transmitSlot.opposite(), 0L);
            book.update(call, MY_CALL, false);
            StationRecord target = book.stationForCallsign(callsign);
            controller.startFreshFromStation(target);
            beginOperation(callsign);
            line("  RX " + call.spots.get(0).message);
            line("  NEXT " + controller.nextMessage(5));
        }

        /**
         * Queues one reply and selects whatever nextReplyTarget returns. With an otherwise empty
         * book, that is the caller just queued.
         */
        void startActivator(String callsign, String payload, double snr) {
            queueActivatorReply(callsign, payload, snr, 0L);
            selectActivatorTarget(book.nextReplyTarget());
        }

        /**
         * Decodes a message from callsign to MY_CALL carrying payload, delayMillis after the
         * current clock, and adds it to the book as Activator traffic. The controller is not
         * touched.
         */
        void queueActivatorReply(
                String callsign, String payload, double snr, long delayMillis) {
            DecodeWindow call = decode(callsign,
                    MY_CALL + " " + callsign + " " + payload,
                    snr, transmitSlot.opposite(), delayMillis);
            book.update(call, MY_CALL, true);
            line("  RX " + call.spots.get(0).message);
        }

        /**
         * Fails the scenario on a null target. It then starts the Activator controller from the
         * target and resets the operation state, so the next completion is logged under a new id.
         */
        void selectActivatorTarget(StationRecord target) {
            check(target != null, "Activator target is available");
            controller.startActivatorFromStation(target);
            beginOperation(target.callsign);
            line("  SELECT " + target.callsign + " -> " + controller.phase().label);
        }

        /**
         * Delivers a directed message to both the book and the controller, then tries to log. Any
         * completion this message reaches, including a received RR73 before COMPLETE, is logged
         * immediately.
         */
        void receive(String callsign, String payload, double snr) {
            DecodeWindow decode = decode(callsign, MY_CALL + " " + callsign + " " + payload,
                    snr, transmitSlot.opposite(), 0L);
            book.update(decode, MY_CALL, activator);
            controller.observe(decode);
            maybeLogCompletion("received " + payload);
            line("  RX " + decode.spots.get(0).message + " -> " + controller.phase().label);
        }

        /**
         * Sends whatever the controller offers next, passing 5 as the nextMessage argument.
         */
        String transmit(boolean succeed) {
            return transmit(succeed, controller.nextMessage(5));
        }

        /**
         * Gets a start time in the target's listening slot from the fake radio, then sets the
         * clock to one slot after that start, so the next decode or send comes later. Only a
         * successful send is marked transmitted and may trigger logging. A failed send leaves the
         * controller unchanged.
         */
        String transmit(boolean succeed, String message) {
            check(message != null && !message.isEmpty(), "TX message is available");
            long txStart = radio.transmit(mode, controller.targetReceiveSlot(),
                    clockMillis, message, succeed);
            clockMillis = txStart + mode.slotMillis;
            if (succeed) {
                controller.markTransmitted(message);
                maybeLogCompletion("sent " + message);
            }
            line("  TX " + message + " -> "
                    + (succeed ? controller.phase().label : "ABORTED"));
            return message;
        }

        /**
         * Requires COMPLETE, stores the record for later confirmation and marks completion
         * handled, so later callbacks cannot also commit it.
         */
        void queuePendingLog(String reason) {
            check(controller.phase() == QsoPhase.COMPLETE,
                    "Only a completed QSO can enter pending log review");
            pendingLog = logRecord(reason);
            completionHandled = true;
            logLedger.queuePending(pendingLog, reason);
        }

        /**
         * Does nothing when no pending log exists.
         */
        void confirmPendingLog() {
            if (pendingLog != null) {
                logLedger.confirm(pendingLog);
            }
        }

        /**
         * Allowed only in Hunter role, and only after completion was logged, suppressed or queued
         * as pending. clear() then drops the target so CQ selection is unfiltered again.
         */
        void releaseCompletedHunterToCqs() {
            check(!activator, "Only Hunter completion returns to CQ selection");
            check(completionHandled, "Hunter completion is logged or pending before target release");
            controller.clear();
            line("  HUNTER RELEASE -> all CQ candidates");
        }

        /**
         * The start time is the clock, but at least 1, because auditLog requires a positive start.
         * The id joins the mode name, slot name, current scenario number and callsign, such as
         * MODE-SLOT-12-K1ABC. That makes the ids differ between scenarios in one run.
         */
        private void beginOperation(String callsign) {
            qsoStartMillis = Math.max(1L, clockMillis);
            operationId = mode.name() + "-" + transmitSlot.name()
                    + "-" + scenarioCount + "-" + callsign;
            completionHandled = false;
            pendingLog = null;
        }

        /**
         * Treats the QSO as complete at phase COMPLETE or as soon as RR73 was received. It acts
         * only once per operation. In Activator role, a station already worked today is
         * suppressed. Otherwise the record is committed and, on success, the callsign is marked
         * worked today in this harness's book. On failure the record is kept as pendingLog and
         * counted as pending.
         */
        private void maybeLogCompletion(String reason) {
            boolean completed = controller.phase() == QsoPhase.COMPLETE
                    || controller.receivedRr73();
            if (!completed || completionHandled) {
                return;
            }
            completionHandled = true;
            // Only the Activator role consults worked-today. A Hunter completion with a worked
            // station still commits.
            if (activator && book.isWorkedToday(controller.targetCallsign())) {
                logLedger.suppressDuplicate(operationId, controller.targetCallsign(), reason);
                return;
            }
            SimulatedLogRecord record = logRecord(reason);
            if (logLedger.commit(record)) {
                book.markWorkedToday(controller.targetCallsign());
            } else {
                pendingLog = record;
                logLedger.queuePending(record, "persistent log write failed");
            }
        }

        /**
         * The frequency is fixed per mode, not taken from the controller. The sent report comes
         * from receivedReport and the received one from remoteReport, both passed through
         * cleanReport.
         */
        private SimulatedLogRecord logRecord(String reason) {
            long frequency = mode == DigitalMode.FT8
                    ? 14_074_000L : 14_080_000L;
            return new SimulatedLogRecord(
                    operationId, controller.targetCallsign(), qsoStartMillis,
                    mode, frequency, controller.targetGrid(),
                    cleanReport(controller.receivedReport()),
                    cleanReport(controller.remoteReport()),
                    MY_CALL, activator ? OperatingMode.ACTIVATOR : OperatingMode.HUNTER,
                    reason);
        }

        /**
         * Parses a synthetic decode at the first capture boundary of parity txSlot at or after
         * clock + readyDelayMillis, and asserts that exactly one spot from callsign was produced.
         * It then moves the clock to that boundary plus the mode's decode-decision time, so
         * successive decodes are strictly ordered. Example: SNR -12 with payload "KD0XYZ K1CALL
         * FN31" parses "-12 0.0 1500 ~ KD0XYZ K1CALL FN31".
         */
        private DecodeWindow decode(String callsign, String payload, double snr,
                                    SlotParity txSlot, long readyDelayMillis) {
            long now = clockMillis + readyDelayMillis;
            long captureStart = nextBoundary(txSlot, now);
            String rawLine = String.format(Locale.US, "%+.0f 0.0 1500 ~ %s", snr, payload);
            DecodeWindow window = FtxDecoderParser.parse(rawLine, mode, captureStart);
            checkEquals(1, window.spots.size(), "Production parser accepts simulated decode");
            checkEquals(callsign, window.spots.get(0).callsign,
                    "Parser identifies transmitting station");
            clockMillis = captureStart + mode.decodeDecisionMillis;
            return window;
        }

        /**
         * Keeps the current slot boundary only when it is not earlier than after and already has
         * the requested parity. In every other case it asks ModeTiming for the next boundary of
         * that parity after after.
         */
        private long nextBoundary(SlotParity parity, long after) {
            long boundary = ModeTiming.currentSlotBoundary(mode, after);
            if (boundary < after || SlotParity.at(boundary, mode) != parity) {
                boundary = ModeTiming.nextSlotBoundary(mode, parity, after);
            }
            return boundary;
        }
    }

    /**
     * Fake CAT/audio transport. It schedules each transmission, checks its timing and records text
     * events without keying a radio. It is an inner class so its checks count toward the
     * simulator's assertions.
     */
    private final class FakeRadio {
        final List<String> events = new ArrayList<>();
        String state = "RX";
        int completedTransmits;
        /**
         * -1 means no transmission yet, so the overlap check is skipped for the first send and
         * assertHealthy fails when nothing was ever transmitted.
         */
        long lastTxStart = -1L;
        long lastRxReleaseCompleteAt = -1L;

        /**
         * Computes the start from the target's receive parity and the preparation time, then
         * checks that the parity matches, that the waveform ends within the slot, and that starts
         * strictly increase. It returns the start even on failure, so Harness still advances its
         * clock past an aborted slot.
         */
        long transmit(DigitalMode mode, SlotParity targetReceiveSlot,
                      long preparedAt, String message, boolean radioSucceeds) {
            check(targetReceiveSlot != null, "Target receive slot is known before TX");
            long txStart = ModeTiming.transmitSlotBoundary(
                    mode, targetReceiveSlot, preparedAt, TX_PREPARE_LEAD_MILLIS);
            long waveformStart = txStart + mode.txWaveformStartMillis();
            long waveformEnd = txStart + mode.txWaveformEndMillis();
            checkEquals(targetReceiveSlot, SlotParity.at(txStart, mode),
                    "TX uses target listening slot");
            check(waveformEnd <= txStart + mode.slotMillis,
                    "Complete waveform fits TX slot");
            if (lastTxStart >= 0L) {
                check(txStart > lastTxStart, "TX windows never overlap");
            }

            events.add(time(txStart) + " CAT TX");
            state = "TX";
            lastTxStart = txStart;

            // Abort path: audio stops at the waveform start, and RX returns 50 ms later. No
            // completed transmit is counted.
            if (!radioSucceeds) {
                events.add(time(waveformStart) + " AUDIO ABORT");
                events.add(time(waveformStart + 50L) + " CAT RX");
                state = "RX";
                lastRxReleaseCompleteAt = waveformStart + 50L;
                return txStart;
            }

            events.add(time(waveformStart) + " AUDIO START " + message);
            events.add(time(waveformEnd) + " AUDIO COMPLETE");
            completedTransmits++;
            // RX returns 50 ms after the waveform ends. That moment must come before the remote's
            // reply waveform starts in the next slot.
            long rxAt = waveformEnd + 50L;
            events.add(time(rxAt) + " CAT RX");
            state = "RX";
            lastRxReleaseCompleteAt = rxAt;
            long nextResponseStart = txStart + mode.slotMillis + mode.txWaveformStartMillis();
            check(rxAt < nextResponseStart,
                    "Radio returns RX before remote response waveform");
            return txStart;
        }

        /**
         * Expects a scenario to end in RX, with at least one completed transmission and the last
         * RX release after the last TX start. Scenarios with no successful send must not call it.
         */
        void assertHealthy() {
            checkEquals("RX", state, "Fake radio finishes in RX");
            check(completedTransmits > 0, "Scenario completed at least one TX");
            check(lastRxReleaseCompleteAt > lastTxStart,
                    "CAT RX follows CAT TX");
        }

        /**
         * Formats milliseconds as seconds with three decimals: 3005 becomes "3.005". floorMod
         * keeps the millisecond part within 0 to 999.
         */
        private String time(long millis) {
            return String.format(Locale.US, "%d.%03d",
                    millis / 1000L, Math.floorMod(millis, 1000L));
        }
    }

    /**
     * Result of one run: scenario, assertion and failure counts, the ledger totals and the full
     * transcript, all held in final fields.
     */
    static final class Report {
        final int scenarios;
        final int assertions;
        final int failures;
        final int logRecords;
        final int pendingLogs;
        final int duplicateSuppressions;
        final String transcript;

        Report(int scenarios, int assertions, int failures, int logRecords,
               int pendingLogs, int duplicateSuppressions, String transcript) {
            this.scenarios = scenarios;
            this.assertions = assertions;
            this.failures = failures;
            this.logRecords = logRecords;
            this.pendingLogs = pendingLogs;
            this.duplicateSuppressions = duplicateSuppressions;
            this.transcript = transcript;
        }

        boolean passed() {
            return failures == 0;
        }

        /**
         * One-line result. Pending and suppressed log counts are not included.
         */
        String summary() {
            return (passed() ? "PASS" : "FAIL")
                    + " · " + scenarios + " scenarios"
                    + " · " + assertions + " assertions"
                    + " · " + logRecords + " logs reviewed"
                    + " · " + failures + " failures";
        }
    }
}
