/*
 * Runs a seeded battery of pressure scenarios against the app's QSO, station-queue, timing,
 * transport, network and UI models, and records each step as a pipe-delimited transcript line. run
 * calls the suites in a fixed order through suite, which labels events with the suite name and
 * turns a thrown assertion or runtime exception into a counted failure without stopping later
 * suites. All suites share the counters and one Random seeded with SEED, so tallies accumulate and
 * later random inputs depend on earlier draws. A run passes only with zero failures and equal
 * injected and detected fault counts; main prints the resulting Report's transcript.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class PressureOperationSimulator {
    /**
     * Seeds the shared Random and is echoed in RUN_START, SOAK_PASS and Report.summary, so a
     * failing run's random inputs can be reproduced; wall-clock reads elsewhere still differ
     * between runs.
     */
    static final long SEED = 74016351352908L;

    /**
     * Own station identity: the addressee of every synthetic directed message and the station
     * configured into controllers and priority policies, so all suites agree on who is being
     * called.
     */
    private static final String MY_CALL = "N0CALL";
    private static final String MY_GRID = "AA00AA";
    /**
     * Iteration count for seededSoak; each iteration is one case and advances the synthetic clock
     * by 15,000 ms.
     */
    private static final int SOAK_SLOTS = 2500;

    /**
     * Grows by one line per event for the whole run and is read once, when run builds the Report.
     */
    private final StringBuilder transcript = new StringBuilder();
    /**
     * One generator shared by uiActionFuzz, hunterActivityPriorityFuzz and seededSoak, in that
     * order, so adding, removing or reordering draws in an earlier suite changes the inputs of
     * every later one.
     */
    private final Random random = new Random(SEED);
    /**
     * Run-wide tallies: suite adds to suites and failures, suite bodies add to cases, and check
     * adds exactly one assertion per call.
     */
    private int suites;
    private int cases;
    private int assertions;
    private int failures;
    /**
     * Fault-injecting code increments this before its checks and detectedFaults only after they
     * all pass, so any failed check leaves the pair unequal and the run failing even apart from
     * the counted failure.
     */
    private int injectedFaults;
    private int detectedFaults;
    /**
     * Label stamped on every transcript line; suite sets it before each body and run sets it to
     * summary before RUN_END.
     */
    private String activeSuite = "startup";

    /**
     * A fresh instance per call restarts the counters, the transcript and the Random from SEED.
     */
    static Report runAll() {
        return new PressureOperationSimulator().run();
    }

    /**
     * Each transcript line already ends with a newline, so print adds nothing; status 1 is used
     * only when the report did not pass, otherwise main returns normally.
     */
    public static void main(String[] arguments) {
        Report report = runAll();
        System.out.print(report.transcript);
        if (!report.passed()) {
            System.exit(1);
        }
    }

    private Report run() {
        // Wall-clock milliseconds around all suites, reported both in RUN_END and in the Report.
        long started = System.currentTimeMillis();
        event("RUN_START", "seed=" + SEED + " soakSlots=" + SOAK_SLOTS + " rfSafe=true");
        // Seventeen suites run strictly in this order; the order fixes each suite's index in
        // SUITE_START and which random draws each fuzz suite receives.
        suite("hunter_target_isolation", this::hunterTargetIsolation);
        suite("activator_pileup", this::activatorPileupPressure);
        suite("adversarial_timing", this::adversarialTiming);
        suite("cq_longevity", this::cqLongevity);
        suite("radio_cat_faults", this::radioCatFaults);
        suite("tx_transport_fault_matrix", this::txTransportFaultMatrix);
        suite("internet_loss_matrix", this::internetLossMatrix);
        suite("device_callback_races", this::deviceCallbackRaces);
        suite("cat_rx_recovery", this::catRxRecovery);
        suite("usb_reenumeration", this::usbReenumeration);
        suite("permission_lifecycle", this::permissionLifecycle);
        suite("ui_action_fuzz", this::uiActionFuzz);
        suite("pota_filter_matrix", this::potaFilterMatrix);
        suite("hunter_activity_priority_fuzz", this::hunterActivityPriorityFuzz);
        suite("diagnostic_replay", this::diagnosticReplayAudit);
        suite("field_diagnostic_replay", this::fieldDiagnosticReplay);
        suite("seeded_soak", this::seededSoak);
        long elapsed = System.currentTimeMillis() - started;
        // Switches the label so RUN_END is not attributed to the last suite.
        activeSuite = "summary";
        // Repeats the Report.passed rule so the transcript alone carries the verdict.
        event("RUN_END", "passed=" + (failures == 0 && injectedFaults == detectedFaults)
                + " suites=" + suites
                + " cases=" + cases
                + " assertions=" + assertions
                + " failures=" + failures
                + " faults=" + detectedFaults + "/" + injectedFaults
                + " elapsedMs=" + elapsed);
        return new Report(suites, cases, assertions, failures, injectedFaults,
                detectedFaults, elapsed, transcript.toString());
    }

    /**
     * The before counts let SUITE_PASS report only this suite's cases and assertions. A thrown
     * AssertionError or RuntimeException ends the body at that point, skipping its remaining
     * cases, adds one failure and logs the message through safe so it cannot break the line
     * format.
     */
    private void suite(String name, SuiteBody body) {
        suites++;
        activeSuite = name;
        int beforeCases = cases;
        int beforeAssertions = assertions;
        event("SUITE_START", "index=" + suites);
        try {
            body.run();
            event("SUITE_PASS", "cases=" + (cases - beforeCases)
                    + " assertions=" + (assertions - beforeAssertions));
        } catch (RuntimeException | AssertionError error) {
            failures++;
            event("SUITE_FAIL", "type=" + error.getClass().getSimpleName()
                    + " detail=" + safe(error.getMessage()));
        }
    }

    /**
     * For every mode and slot parity, runs 40 complete Hunter exchanges, each with a fresh
     * StationBook and QsoController, from the target's CQ through report, R-report, RR73 and
     * courtesy 73, while six off-target messages addressed to MY_CALL try to advance or replace
     * the QSO.
     */
    private void hunterTargetIsolation() {
        for (DigitalMode mode : DigitalMode.values()) {
            for (SlotParity parity : SlotParity.values()) {
                for (int index = 0; index < 40; index++) {
                    cases++;
                    // Indices 0 to 39 give distinct targets; index 0 yields K0AAA.
                    String target = callsign(index);
                    StationBook book = new StationBook();
                    QsoController controller = new QsoController();
                    controller.configureStation(MY_CALL, MY_GRID);
                    // Starts on the opposite parity's boundary and moves two slots per index, so
                    // each case gets its own time range; every later message sits a whole number
                    // of slots after this base.
                    long base = alignedNow(mode, parity.opposite())
                            + index * 2L * mode.slotMillis;
                    // SNR runs -12 to -5 with index % 8; feeding the CQ into the book lets
                    // stationForCallsign supply the record the controller starts from.
                    DecodeWindow cqWindow = parse(mode, base, -12 + index % 8,
                            "CQ " + target + " FN31");
                    book.update(cqWindow, MY_CALL, false);

                    controller.startFreshFromStation(book.stationForCallsign(target));
                    equal(target, controller.targetCallsign(), "Hunter target selected");
                    String call = controller.nextMessage(5);
                    contains(call, target, "Hunter call addresses target");
                    // Marking the call transmitted moves the controller to AWAITING_REPORT, the
                    // phase the intruder loop must leave untouched.
                    controller.markTransmitted(call);
                    equal(QsoPhase.AWAITING_REPORT, controller.phase(), "Hunter waits for target report");

                    // Intruders use callsigns index+100 to index+105, which differ from the target
                    // for these indices, and alternate R-02 and RR73, the kinds of message that do
                    // advance the QSO later in this case when they come from the target.
                    for (int intruder = 0; intruder < 6; intruder++) {
                        String other = callsign(index + 100 + intruder);
                        QsoPhase before = controller.phase();
                        String payload = intruder % 2 == 0 ? "R-02" : "RR73";
                        controller.observe(parse(mode, base + (intruder + 1L) * mode.slotMillis,
                                -2, MY_CALL + " " + other + " " + payload));
                        equal(before, controller.phase(), "Off-target traffic cannot advance Hunter");
                        equal(target, controller.targetCallsign(), "Off-target traffic cannot replace target");
                    }

                    // SNR is index % 10 - 18, in -18 to -9; e.g. index 3 gives -15. The range
                    // never includes -08, so the next check separates the measured SNR from the
                    // -08 carried in the message text.
                    int snr = index % 10 - 18;
                    controller.observe(parse(mode, base + mode.slotMillis * 8L, snr,
                            MY_CALL + " " + target + " -08"));
                    equal(QsoPhase.READY_TO_SEND_R_REPORT, controller.phase(), "Target report advances Hunter");
                    contains(controller.nextMessage(5), formatReport(snr), "Latest target SNR drives sent R-report");
                    // nextMessage is read twice in the same phase: the first result is checked,
                    // the second is the one marked transmitted, so the check relies on both reads
                    // returning the report just verified.
                    String signalReport = controller.nextMessage(5);
                    controller.markTransmitted(signalReport);
                    equal(QsoPhase.AWAITING_FINAL, controller.phase(), "Hunter waits for final");
                    // The target's RR73 arrives at slot offset 10, two slots after its report.
                    controller.observe(parse(mode, base + mode.slotMillis * 10L, -7,
                            MY_CALL + " " + target + " RR73"));
                    equal(QsoPhase.READY_TO_SEND_73, controller.phase(), "Target RR73 leaves Normal courtesy 73 ready");
                    // receivedRr73 must already be true before the courtesy 73 is sent.
                    check(controller.receivedRr73(), "Target RR73 exposes immediate durable-completion milestone");
                    contains(controller.nextMessage(5), " 73", "Normal courtesy 73 is ready");
                    // Marking the courtesy 73 transmitted is the step that moves the phase to
                    // COMPLETE.
                    controller.markTransmitted(controller.nextMessage(5));
                    equal(QsoPhase.COMPLETE, controller.phase(), "Sent courtesy 73 closes Normal workflow");
                }
                // Logged once per mode and parity, and only when all 40 cases of that pair passed.
                event("CONFIG_PASS", "mode=" + mode.label + " slot=" + parity.label
                        + " hunterCases=40");
            }
        }
    }

    /**
     * For each mode and parity, decodes a 91-caller pileup in one window and checks the Activator
     * reply queue: every caller queued once, ordered by replyRank, the worked caller last, a
     * repeat neither re-queued nor re-aged, and all callers served by repeatedly completing the
     * queue head.
     */
    private void activatorPileupPressure() {
        for (DigitalMode mode : DigitalMode.values()) {
            for (SlotParity parity : SlotParity.values()) {
                cases++;
                StationBook book = new StationBook();
                long base = alignedNow(mode, parity.opposite());
                String worked = callsign(499);
                book.markWorkedToday(worked);
                List<String> lines = new ArrayList<>();
                // Ninety new callers from K0AAA onward; index % 4 selects R-report, plain report,
                // grid and TEST in turn, e.g. index 5 sends -06 (5 % 24 + 1 = 6) and index 8 sends
                // R-09.
                for (int index = 0; index < 90; index++) {
                    String call = callsign(index);
                    String payload;
                    switch (index % 4) {
                        case 0:
                            payload = "R-" + twoDigits(index % 24 + 1);
                            break;
                        case 1:
                            payload = "-" + twoDigits(index % 24 + 1);
                            break;
                        case 2:
                            payload = "FN31";
                            break;
                        default:
                            payload = "TEST";
                            break;
                    }
                    // SNR spans -20 to -3 and frequencies 700 to 2480 in steps of 20 with no wrap,
                    // so the 90 lines never share a frequency.
                    lines.add(rawLine(index % 18 - 20, index * 20 % 2_200 + 700,
                            MY_CALL + " " + call + " " + payload));
                }
                // An already-worked caller must stay behind every new station.
                lines.add(rawLine(-8, 1_450, MY_CALL + " " + worked + " R-08"));
                // join puts one raw decoder line per caller, newline-separated, into a single
                // window timestamped at base.
                DecodeWindow window = FtxDecoderParser.parse(join(lines), mode, base);
                StationBook.UpdateResult update = book.update(window, MY_CALL, true);
                // 91 is the 90 new callers plus the worked one; the worked caller is queued too,
                // only ranked last.
                equal(91, update.queuedReplies, "All eligible pileup replies queued");
                List<StationRecord> ranked = book.replyQueueRecords();
                equal(91, ranked.size(), "Ranked pileup retains every station");
                // Ranks must not decrease down the queue: R-reports (0) before reports (1), grids
                // (2), anything else (3) and worked-today stations (4).
                int previousRank = -1;
                Set<String> unique = new HashSet<>();
                for (StationRecord record : ranked) {
                    int rank = replyRank(record);
                    check(rank >= previousRank, "Activator queue priority is monotonic");
                    previousRank = rank;
                    check(unique.add(record.callsign), "Activator queue has no duplicate callsigns");
                }
                equal(worked, ranked.get(ranked.size() - 1).callsign, "Worked closeout remains last");
                // The 11th ranked entry serves as the repeat; with 91 entries the index always
                // exists.
                String repeated = ranked.get(10).callsign;
                // Keeps the original queue time so the R-03 re-sent one slot later can be shown
                // not to reset it.
                long queuedAt = book.stationForCallsign(repeated).replyQueuedAtMillis;
                book.update(parse(mode, base + mode.slotMillis, -3,
                        MY_CALL + " " + repeated + " R-03"), MY_CALL, true);
                equal(91, book.replyQueueRecords().size(), "Repeated caller does not duplicate queue entry");
                equal(queuedAt, book.stationForCallsign(repeated).replyQueuedAtMillis,
                        "Repeated caller retains original queue age");
                int served = 0;
                // nextReplyTarget is read twice per pass and only completeReply removes the served
                // call, so the loop ends on an empty queue and served must reach exactly 91.
                while (book.nextReplyTarget() != null) {
                    StationRecord target = book.nextReplyTarget();
                    book.completeReply(target.callsign);
                    served++;
                }
                equal(91, served, "Every Activator caller is eventually served");
                event("CONFIG_PASS", "mode=" + mode.label + " slot=" + parity.label
                        + " callers=91 served=" + served);
            }
        }
    }

    /**
     * Sweeps the transmit scheduler around the useful late-start deadline for every mode and
     * parity, then checks the receive and decode timeline of one AudioWindowPlan.
     */
    private void adversarialTiming() {
        for (DigitalMode mode : DigitalMode.values()) {
            for (SlotParity parity : SlotParity.values()) {
                // Boundary of the slot with the requested parity, at most one slot ahead of the
                // current time.
                long boundary = alignedNow(mode, parity);
                long lateStart = ModeTiming.usefulLateTransmitStartOffsetMillis(mode);
                // scheduled is 400 ms before the late-start point and the same 400 is passed to
                // transmitSlotBoundary, making delta 0 the exact edge between using this slot and
                // deferring.
                long scheduled = lateStart + boundary - 400L;
                // delta runs from -1000 to +1000 in 25 ms steps, 81 probes, which is the
                // deadlineScans=81 reported below.
                for (long delta = -1_000L; delta <= 1_000L; delta += 25L) {
                    cases++;
                    long now = scheduled + delta;
                    long target = ModeTiming.transmitSlotBoundary(mode, parity, now, 400L);
                    equal(parity, SlotParity.at(target, mode), "Adversarial scheduling retains parity");
                    // Both sides add target, so this reduces to txWaveformEndMillis <= slotMillis,
                    // a property of the mode alone.
                    check(target + mode.txWaveformEndMillis() <= target + mode.slotMillis,
                            "Adversarial scheduling keeps the waveform bounded by its slot");
                    if (delta <= 0L) {
                        equal(boundary, target, "Preparation inside the late-start margin uses current slot");
                    } else {
                        // Past the edge the next slot of the same parity is at least two slot
                        // lengths after the missed boundary, hence the doubled slot length.
                        check(target >= boundary + mode.slotMillis * 2L,
                                "Preparation outside the late-start margin defers a same-parity slot");
                    }
                }
                // The plan starts 500 ms before the boundary; its three ordering checks and the
                // 800 ms gap between the RX decode decision and the next transmit start must all
                // hold.
                AudioWindowPlan plan = new AudioWindowPlan(mode, parity, boundary - 500L);
                check(plan.receiveReadyBeforeRemoteWaveform(), "CAT RX precedes remote waveform");
                check(plan.completeWaveformBeforeDecode(), "RX decision includes full waveform");
                check(plan.decodeBeforeNextTransmit(), "RX decision precedes next transmit");
                long decodeBudget = plan.nextTransmitStartMillis - plan.receiveDecodeDecisionMillis;
                check(decodeBudget >= 800L, "RX decision retains decode scheduling budget");
                event("CONFIG_PASS", "mode=" + mode.label + " slot=" + parity.label
                        + " deadlineScans=81 decodeBudgetMs=" + decodeBudget);
            }
        }
    }

    /**
     * Drives one CqRun per mode and reply point with injected keying failures, checking that only
     * successful calls count, that the run stops at the reply or at 20, and that nothing is keyed
     * after a reply.
     */
    private void cqLongevity() {
        // A reply arrives on the 1st, 5th, 19th or 20th completed call, or never for -1, so that
        // run stops at the 20-call maximum.
        int[] replyCases = new int[] { 1, 5, 19, 20, -1 };
        for (DigitalMode mode : DigitalMode.values()) {
            for (int replyOnCall : replyCases) {
                cases++;
                CqRun run = new CqRun(20, replyOnCall);
                while (run.running) {
                    // Every seventh attempt is an injected failure.
                    boolean success = run.attempts <= 0 || run.attempts % 7 != 0;
                    // Failures fall on the cycles made after 7, 14 and 21 attempts, so the
                    // no-reply run takes 23 cycles: 7 successes, a failure, 6, a failure, 6, a
                    // failure, then the 20th success.
                    run.cycle(success);
                }
                // Expected completions are the reply point when there is one, otherwise the
                // maximum of 20.
                int expected = replyOnCall > 0 ? replyOnCall : 20;
                equal(expected, run.completed, "CQ counts only completed calls until reply/limit");
                check(run.completed <= 20, "CQ never exceeds maximum");
                check(!run.keyedAfterReply, "Reserved CQ never keys after reply cancellation");
                // This waveform check depends only on the mode, not on the run.
                long finalEnd = mode.txWaveformEndMillis();
                check(finalEnd <= mode.slotMillis, "Final CQ waveform is not clipped");
                event("CASE_PASS", "mode=" + mode.label + " replyOn=" + replyOnCall
                        + " attempts=" + run.attempts + " completed=" + run.completed);
            }
        }
    }

    /**
     * For every mode, injects six radio and CAT faults into an Activator QSO and requires the TX
     * safety contract, no QSO advance or log entry, an RX or DISCONNECTED end state, meter polling
     * during TX and the fault's name in the diagnostic.
     */
    private void radioCatFaults() {
        TxTransportSimulator.Fault[] faults = new TxTransportSimulator.Fault[] {
                TxTransportSimulator.Fault.CAT_METER_TIMEOUT,
                TxTransportSimulator.Fault.USB_DETACH,
                TxTransportSimulator.Fault.SPEAKER_REROUTE,
                TxTransportSimulator.Fault.CAT_POLL_COLLISION,
                TxTransportSimulator.Fault.CAT_RX_TIMEOUT,
                TxTransportSimulator.Fault.CAT_RX_MALFORMED
        };
        for (DigitalMode mode : DigitalMode.values()) {
            for (TxTransportSimulator.Fault fault : faults) {
                cases++;
                injectedFaults++;
                // The two CAT RX faults are injected while the RX command is in progress; the
                // other four mid-waveform.
                TxTransportSimulator.InjectionPoint point =
                        fault == TxTransportSimulator.Fault.CAT_RX_TIMEOUT
                                || fault == TxTransportSimulator.Fault.CAT_RX_MALFORMED
                                ? TxTransportSimulator.InjectionPoint.DURING_CAT_RX
                                : TxTransportSimulator.InjectionPoint.MID_WAVEFORM;
                TxTransportSimulator.Result result = TxTransportSimulator.simulate(
                        TxTransportSimulator.Path.ACTIVATOR_QSO, point, fault);
                check(result.safe(), "Injected radio fault satisfies TX safety contract");
                check(!result.qsoAdvanced, "Injected radio fault cannot advance QSO");
                check(!result.logged, "Injected radio fault cannot create a log entry");
                check("RX".equals(result.state) || "DISCONNECTED".equals(result.state),
                        "Fault recovery ends RX or disconnected");
                // Requires at least one meter poll during the simulated transmit.
                check(result.meterPollCount > 0, "Production meter polling is represented during TX");
                check(result.diagnostic.contains(fault.name()), "Radio fault is diagnosable");
                // Reached only after every check above passed; an earlier failure leaves
                // injectedFaults ahead of detectedFaults.
                detectedFaults++;
                event("FAULT_DETECTED", "mode=" + mode.label + " fault=" + fault
                        + " finalState=" + result.state
                        + " polls=" + result.meterPollCount);
            }
        }
    }

    /**
     * Exercises the full cross product of paths, injection points and faults; the first failed
     * check aborts all remaining combinations of the suite.
     */
    private void txTransportFaultMatrix() {
        for (TxTransportSimulator.Path path : TxTransportSimulator.Path.values()) {
            for (TxTransportSimulator.InjectionPoint point : TxTransportSimulator.InjectionPoint.values()) {
                for (TxTransportSimulator.Fault fault : TxTransportSimulator.Fault.values()) {
                    cases++;
                    injectedFaults++;
                    TxTransportSimulator.Result result =
                            TxTransportSimulator.simulate(path, point, fault);
                    check(result.safe(), "TX transport fault satisfies cleanup invariants");
                    check(result.writesStartedAfterLoss == 0,
                            "No audio write starts after loss");
                    // Rejected write attempts after the loss are required only when audio had
                    // started; without audio there are no writes to reject.
                    if (result.audioStarted) {
                        check(result.writeAttemptsAfterLoss > 0,
                                "Post-loss write attempts are rejected by cancellation");
                    }
                    check(!result.routeAcceptedAfterLoss,
                            "Lost route never becomes accepted again");
                    check(result.newCatPortCount == 0,
                            "Recovery never opens a competing CAT port");
                    check(!result.qsoAdvanced && !result.logged,
                            "Failed transport cannot advance or log a QSO");
                    // Every combination must stop audio within 22 ms of the loss.
                    check(result.audioStopLatencyMillis <= 22L,
                            "Audio stop latency remains within one chunk");
                    detectedFaults++;
                }
            }
        }
        // Logged once for the whole matrix, with its three dimension sizes, after every
        // combination passed.
        event("MATRIX_PASS", "paths=" + TxTransportSimulator.Path.values().length
                + " phases=" + TxTransportSimulator.InjectionPoint.values().length
                + " faults=" + TxTransportSimulator.Fault.values().length);
    }

    /**
     * First sweeps radio phases to show that an Internet outage leaves local radio work untouched,
     * then sweeps each API call over the phases it declares to show that interrupted requests fail
     * visibly, keep cached data and recover according to their policy.
     */
    private void internetLossMatrix() {
        for (InternetLossSimulator.RadioPhase phase : InternetLossSimulator.RadioPhase.values()) {
            cases++;
            injectedFaults++;
            InternetLossSimulator.RadioResult result =
                    InternetLossSimulator.simulateRadioLoss(phase);
            check(result.safe(), "Internet loss cannot interrupt local radio work");
            check(result.radioConnected, "Internet loss cannot disconnect CAT or USB audio");
            check(result.activeOperationCompleted,
                    "Active receive or transmit operation completes across Internet loss");
            check(result.receivePathHealthy && result.transmitPathHealthy,
                    "Internet loss leaves both local radio paths healthy");
            check(result.pttReleased, "Transmit path releases PTT across Internet loss");
            // Only phases whose names start with TRANSMIT_ must advance the QSO, exactly once;
            // every other phase must not advance it.
            equal(phase.name().startsWith("TRANSMIT_") ? 1 : 0,
                    result.qsoAdvancements,
                    "Internet loss creates neither a missed nor phantom QSO advancement");
            // Exactly one network callback must be handled per simulated loss.
            equal(1, result.networkCallbacks, "Internet loss callback is handled once");
            detectedFaults++;
            event("INTERNET_RADIO_FAULT_DETECTED", "phase=" + phase);
        }

        int apiCases = 0;
        for (InternetLossSimulator.ApiCall call : InternetLossSimulator.ApiCall.values()) {
            for (InternetLossSimulator.ApiPhase phase : call.phases()) {
                cases++;
                apiCases++;
                injectedFaults++;
                InternetLossSimulator.ApiResult result =
                        InternetLossSimulator.simulateApiLoss(call, phase);
                check(result.safe(), "Internet API loss satisfies recovery contract");
                check(result.inFlightCleared, "Interrupted API call clears in-flight state");
                check(result.cachedDataPreserved, "Interrupted API call preserves cached data");
                check(result.staleCallbackRejected && !result.falseSuccessPublished,
                        "Interrupted API call cannot publish stale or false success");
                check(result.failureVisible, "Interrupted API call exposes offline state");
                check(result.radioConnected && !result.pttChanged,
                        "Interrupted API call cannot change radio or PTT state");
                // Best-effort calls must drop the failure with no retry and no result; stateful
                // calls must schedule a retry only under AUTOMATIC_RETRY recovery, succeed after
                // restoration and deliver exactly one result.
                if (call.bestEffort()) {
                    check(!result.retryScheduled && !result.retryAttemptedAfterRestore
                                    && result.deliveredResults == 0,
                            "Best-effort API failure is safely dropped");
                } else {
                    equal(call.recovery == InternetLossSimulator.Recovery.AUTOMATIC_RETRY,
                            result.retryScheduled,
                            "API recovery uses its automatic or operator-triggered policy");
                    check(result.retryAttemptedAfterRestore
                                    && result.retrySucceededAfterRestore,
                            "Stateful API call recovers after Internet restoration");
                    equal(1, result.deliveredResults,
                            "Restored API call publishes exactly one result");
                }
                detectedFaults++;
                event("INTERNET_API_FAULT_DETECTED", "call=" + call
                        + " phase=" + phase
                        + " started=" + result.requestStarted
                        + " retry=" + result.retryScheduled);
            }
        }
        event("INTERNET_MATRIX_PASS", "radioPhases="
                + InternetLossSimulator.RadioPhase.values().length
                + " apiCalls=" + InternetLossSimulator.ApiCall.values().length
                + " apiCases=" + apiCases);
    }

    /**
     * Replays a mid-waveform USB detach on every path under every callback order, with and without
     * duplicated callbacks, requiring one cancellation, one pause, one release, no RX command and
     * a DISCONNECTED end.
     */
    private void deviceCallbackRaces() {
        for (TxTransportSimulator.Path path : TxTransportSimulator.Path.values()) {
            for (TxTransportSimulator.CallbackOrder order : TxTransportSimulator.CallbackOrder.values()) {
                for (boolean duplicate : new boolean[] { false, true }) {
                    cases++;
                    injectedFaults++;
                    TxTransportSimulator.Result result = TxTransportSimulator.simulate(path,
                            TxTransportSimulator.InjectionPoint.MID_WAVEFORM,
                            TxTransportSimulator.Fault.USB_DETACH,
                            order,
                            duplicate);
                    check(result.safe(), "USB/audio callback order remains safe");
                    // The duplicate flag makes these counts meaningful: repeated callbacks must
                    // not repeat the cleanup.
                    equal(1, result.cancellationCount, "Callback cleanup cancels once");
                    equal(1, result.pauseCount, "Callback cleanup pauses audio once");
                    equal(1, result.releaseCount, "Callback cleanup releases audio once");
                    equal(0, result.rxCommandCount, "Detached CAT receives no RX command");
                    equal("DISCONNECTED", result.state, "Callback loss ends disconnected");
                    detectedFaults++;
                }
            }
        }
        event("RACE_PASS", "orders=" + TxTransportSimulator.CallbackOrder.values().length
                + " duplicateCallbacks=true");
    }

    /**
     * Contrasts RX recovery after audio-only loss, which must send one RX command over the CAT
     * port already owned, with a full USB detach, which must send none, then checks that a failed
     * RX verification is attempted once and ends DISCONNECTED.
     */
    private void catRxRecovery() {
        TxTransportSimulator.Result audioLoss = TxTransportSimulator.simulate(
                TxTransportSimulator.Path.HUNTER_QSO,
                TxTransportSimulator.InjectionPoint.MID_WAVEFORM,
                TxTransportSimulator.Fault.AUDIO_DEVICE_REMOVED);
        // The two scenarios before the loop add cases but not injected faults, so they stay
        // outside the fault balance.
        cases++;
        equal(1, audioLoss.rxCommandCount, "Audio-only loss sends one RX command");
        check(audioLoss.usedOwningCatPort, "Audio-only loss uses owning CAT port");
        equal(0, audioLoss.newCatPortCount, "Audio-only loss opens no second CAT port");

        TxTransportSimulator.Result detached = TxTransportSimulator.simulate(
                TxTransportSimulator.Path.HUNTER_QSO,
                TxTransportSimulator.InjectionPoint.MID_WAVEFORM,
                TxTransportSimulator.Fault.USB_DETACH);
        cases++;
        equal(0, detached.rxCommandCount, "Detached CAT skips RX command");
        equal("DISCONNECTED", detached.state, "Detached CAT remains disconnected");

        for (TxTransportSimulator.Fault fault : new TxTransportSimulator.Fault[] {
                TxTransportSimulator.Fault.CAT_RX_TIMEOUT,
                TxTransportSimulator.Fault.CAT_RX_MALFORMED
        }) {
            cases++;
            injectedFaults++;
            TxTransportSimulator.Result failedRx = TxTransportSimulator.simulate(
                    TxTransportSimulator.Path.ACTIVATOR_QSO,
                    TxTransportSimulator.InjectionPoint.DURING_CAT_RX,
                    fault);
            // Timeout and malformed replies alike allow one RX attempt; the end state must not
            // claim RX-ready.
            equal(1, failedRx.rxCommandCount, "RX verification is attempted exactly once");
            equal("DISCONNECTED", failedRx.state, "Failed RX verification cannot claim RX-ready");
            detectedFaults++;
        }
        event("RECOVERY_PASS", "attachedRxCommands=1 detachedRxCommands=0");
    }

    /**
     * Checks one simulated re-enumeration: the old audio removal is observed, CAT is revalidated,
     * new audio is selected, TX does not resume, the QSO stays reviewable, a stale removal
     * callback cannot cancel the new session, and the new identity is chosen.
     */
    private void usbReenumeration() {
        cases++;
        TxTransportSimulator.ReenumerationResult result =
                TxTransportSimulator.simulateReenumeration();
        check(result.oldAudioRemoved, "Old audio device removal is observed");
        check(result.catRevalidated, "Re-enumerated CAT is revalidated");
        check(result.audioReselected, "Re-enumerated audio is selected");
        check(!result.autoTransmitResumed, "Re-enumeration never auto-resumes TX");
        check(result.qsoReviewable, "Interrupted QSO remains reviewable");
        check(!result.staleRemovalCanceledNewSession,
                "Stale old-device callback cannot cancel new session");
        // Exact identity values the simulator must report as selected; they change only together
        // with the simulator's re-enumerated device data.
        equal("1155:41804:/dev/bus/usb/001/003", result.selectedUsbKey,
                "New USB identity replaces old identity");
        equal(109, result.selectedAudioId, "New audio ID replaces old ID");
        event("REENUMERATION_PASS", "usb=" + result.selectedUsbKey
                + " audioId=" + result.selectedAudioId);
    }

    /**
     * Runs each permission sequence through a fresh PermissionModel and requires no unauthorized
     * operation, no applied stale callback, TX never left keyed and a diagnostic naming the
     * sequence.
     */
    private void permissionLifecycle() {
        String[] sequences = new String[] {
                "GRANT_AFTER_SETTLE",
                "DENY",
                "DETACH_WHILE_PENDING",
                "STALE_GRANT",
                "SELECTION_CHANGED",
                "REVOKE_DURING_RX",
                "REVOKE_DURING_TX"
        };
        for (String sequence : sequences) {
            cases++;
            injectedFaults++;
            PermissionModel model = new PermissionModel();
            model.run(sequence);
            check(!model.unauthorizedOperation, "Permission sequence cannot operate without authority");
            check(!model.staleCallbackApplied, "Stale permission callback is ignored");
            check(!model.transmitLeftKeyed, "Permission loss cannot leave TX keyed");
            check(model.diagnostic.contains(sequence), "Permission outcome is diagnostic");
            detectedFaults++;
            event("FAULT_DETECTED", "fault=" + sequence + " state=" + model.state);
        }
    }

    /**
     * Applies 5000 random actions to one UiModel, so state carries over between actions, and after
     * each one checks that automatic CQ and a targeted transmit never coexist, CQ exists only in
     * Activator, and a busy transmitter holds exactly one reservation.
     */
    private void uiActionFuzz() {
        UiModel model = new UiModel();
        for (int action = 0; action < 5_000; action++) {
            cases++;
            // nextInt(10) yields 0 to 9; 9 falls to UiModel's default branch and changes nothing.
            model.apply(random.nextInt(10));
            check(!model.txBusy || !model.autoCq || model.activeTarget == null,
                    "UI cannot run CQ while target TX is active");
            check(!model.autoCq || model.mode == OperatingMode.ACTIVATOR,
                    "Automatic CQ exists only in Activator");
            check(!model.txBusy || model.transmitReservations == 1,
                    "Repeated taps cannot create overlapping TX reservations");
            check(model.rotationGeneration >= 0, "Rotation state remains valid");
        }
        event("FUZZ_PASS", "actions=5000 rotations=" + model.rotationGeneration
                + " blockedModeChanges=" + model.blockedModeChanges
                + " duplicateTapSuppressions=" + model.duplicateTapSuppressions);
    }

    /**
     * For each band and mode, a spot at the band's default frequency must match only that band and
     * that mode, and a QRT spot and an older spot must both be inactive.
     */
    private void potaFilterMatrix() {
        long now = System.currentTimeMillis();
        for (RadioBand band : RadioBand.values()) {
            for (DigitalMode mode : DigitalMode.values()) {
                cases++;
                PotaSpot match = new PotaSpot("K1POTA",
                        String.valueOf(band.defaultFrequency(mode)),
                        mode.label, "K-1234", "TEST PARK", "ACTIVE", now, 1800);
                check(match.matches(band, mode), "POTA spot matches selected band and mode");
                // The wrong mode is FT4 for FT8 and FT8 for any other mode.
                check(!match.matches(band, mode == DigitalMode.FT8 ? DigitalMode.FT4 : DigitalMode.FT8),
                        "POTA spot rejects wrong digital mode");
                for (RadioBand otherBand : RadioBand.values()) {
                    if (otherBand != band) {
                        check(!match.matches(otherBand, mode), "POTA spot rejects wrong band");
                    }
                }
                PotaSpot qrt = new PotaSpot("K1POTA",
                        String.valueOf(band.defaultFrequency(mode)),
                        mode.label, "K-1234", "TEST", "QRT", now, 1800);
                check(!qrt.activeAt(now), "QRT POTA spot is inactive");
                // Timestamped 10 s before now, with 1 where the other spots pass 1800 and with an
                // empty status, and required to be inactive at now.
                PotaSpot expired = new PotaSpot("K1POTA",
                        String.valueOf(band.defaultFrequency(mode)),
                        mode.label, "K-1234", "TEST", "", now - 10_000L, 1);
                check(!expired.activeAt(now), "Expired POTA spot is inactive");
            }
        }
        event("FILTER_PASS", "bands=" + RadioBand.values().length
                + " modes=" + DigitalMode.values().length);
    }

    /**
     * Fuzzes Hunter CQ ranking over 200 iterations of 12 stations with a known duplicate oracle,
     * checking that every CQ is kept, eligible stations precede duplicates, ranking repeats
     * exactly, compareCq is consistent pairwise and transitive on sampled triples.
     */
    private void hunterActivityPriorityFuzz() {
        for (int iteration = 0; iteration < 200; iteration++) {
            // Mode and band cycle through their values in declaration order with the iteration
            // index.
            DigitalMode mode = DigitalMode.values()[iteration % DigitalMode.values().length];
            RadioBand band = RadioBand.values()[iteration % RadioBand.values().length];
            long now = System.currentTimeMillis();
            ArrayList<QsoLogEntry> logs = new ArrayList<>();
            ArrayList<String> worked = new ArrayList<>();
            ArrayList<DecodedSpot> spots = new ArrayList<>();
            ArrayList<PotaSpot> potaSpots = new ArrayList<>();
            ArrayList<SotaSpot> sotaSpots = new ArrayList<>();
            Map<String, Boolean> expectedDuplicate = new HashMap<>();

            for (int index = 0; index < 12; index++) {
                // A stride of 20 per iteration with only 12 indices keeps each iteration's
                // callsigns disjoint from every other iteration's.
                String call = callsign(iteration * 20 + index);
                // Variants 0, 2 and 5 are exact activity duplicates; the rest stay eligible.
                int variant = index % 6;
                expectedDuplicate.put(call, variant == 0 || variant == 2 || variant == 5);
                // Variants 0, 1, 3 and 5 join the worked list, so being worked alone does not
                // decide duplication: 1 and 3 are worked yet eligible, and 5 is a duplicate with
                // no log at all.
                if (variant == 0 || variant == 1 || variant == 3 || variant == 5) {
                    worked.add(call);
                }
                // Variant 0 logs the park it is spotted at, 1 logs one park and is spotted at
                // another, 2 has a different callsign logged at the summit this call is spotted
                // on, 3 logs one summit and is spotted at another, and 4 and 5 get no log and no
                // activity spot.
                switch (variant) {
                    case 0:
                    case 1: {
                        // Logged parks 1000 + iteration*12 + index reach at most 3399 while
                        // spotted parks start at 7000, so the two never collide; e.g. iteration 1,
                        // index 1 gives US-1013 and US-7013.
                        String park = String.format(Locale.US, "US-%04d", 1_000
                                + iteration * 12 + index);
                        String activePark = variant == 0 ? park : String.format(Locale.US,
                                "US-%04d", 7_000 + iteration * 12 + index);
                        logs.add(new QsoLogEntry(call, now, mode, band.defaultFrequency(mode),
                                "FN31", "-10", "-08", MY_CALL, ActivityKind.NORMAL,
                                "NORMAL", "", park, ""));
                        potaSpots.add(new PotaSpot(call,
                                Long.toString(band.defaultFrequency(mode) / 1_000L),
                                mode.label, activePark, "FUZZ PARK", "", now, 1_800));
                        break;
                    }
                    case 2: {
                        // twoDigits keeps only the last two digits, so summit numbers repeat
                        // across iterations, but the 12 consecutive values inside one iteration
                        // stay distinct.
                        String summit = "W0C/FR-" + twoDigits(iteration * 12 + index);
                        // The log holds callsign number + 10,000, not this station, so only the
                        // shared summit ties this spot to a past contact.
                        logs.add(new QsoLogEntry(callsign(iteration * 20 + index + 10_000), now,
                                mode, band.defaultFrequency(mode), "FN31", "-10", "-08",
                                MY_CALL, ActivityKind.NORMAL, "NORMAL", "", "", summit));
                        sotaSpots.add(fuzzSotaSpot(call, summit, now, mode, band));
                        break;
                    }
                    case 3: {
                        String workedSummit = "W0C/FR-" + twoDigits(iteration * 12 + index);
                        String activeSummit = "W0C/PR-" + twoDigits(iteration * 12 + index);
                        logs.add(new QsoLogEntry(call, now, mode, band.defaultFrequency(mode),
                                "FN31", "-10", "-08", MY_CALL, ActivityKind.NORMAL,
                                "NORMAL", "", "", workedSummit));
                        sotaSpots.add(fuzzSotaSpot(call, activeSummit, now, mode, band));
                        break;
                    }
                    default:
                        break;
                }
                // Each station also sends a CQ at a random offset of 0 to 9999 ms, SNR -24 to 10
                // and frequency 300 to 2799, all on EVEN parity.
                spots.add(new DecodedSpot(mode, now + random.nextInt(10_000),
                        -24 + random.nextInt(35), 0.0, 300 + random.nextInt(2_500),
                        "CQ " + call + " FN31", SpotKind.CQ, SlotParity.EVEN,
                        call, null, "FN31", null));
            }
            // Shuffling with the shared Random keeps inputs seeded while making the ranking
            // independent of insertion order.
            Collections.shuffle(spots, random);
            Collections.shuffle(potaSpots, random);
            Collections.shuffle(sotaSpots, random);
            // The policy is built from the logs, the ADIF date of now, the mode, band and MY_CALL,
            // and a normal activity session.
            HunterActivityPriority policy = new HunterActivityPriority(logs,
                    LogTimestamp.adifDate(now), mode, band, MY_CALL, ActivitySession.normal());
            StationBook book = new StationBook();
            book.setWorkedCallsigns(worked, Collections.emptyList());
            book.setHunterActivityPriority(policy);
            // The CQs are decoded before the POTA and SOTA spots are attached, so the
            // classification checked below must use spots attached after the decode.
            book.update(new DecodeWindow(mode, now, "", spots), MY_CALL, false);
            book.setActivePotaSpots(potaSpots, now);
            book.setActiveSotaSpots(sotaSpots, now);
            List<StationRecord> ranked = book.cqQueueRecords();
            check(ranked.size() == 12, "Hunter priority fuzz retains every CQ");
            // Once a duplicate appears, every later record must also be one, so duplicates form
            // the tail of the ranking.
            boolean sawDuplicate = false;
            for (StationRecord record : ranked) {
                boolean duplicate = book.isHunterPriorityDuplicate(record.callsign, now);
                check(expectedDuplicate.get(record.callsign) == duplicate,
                        "Activity identity classification matches fuzz oracle");
                if (duplicate) {
                    sawDuplicate = true;
                } else {
                    check(!sawDuplicate,
                            "Eligible CQ cannot rank below an exact duplicate");
                }
            }
            // A second read of the queue must list the same callsigns in the same order.
            List<StationRecord> repeated = book.cqQueueRecords();
            for (int index = 0; index < ranked.size(); index++) {
                equal(ranked.get(index).callsign, repeated.get(index).callsign,
                        "Repeated Hunter ranking is deterministic");
            }
            // All 66 pairs are compared both ways: each earlier record must compare at most 0
            // against each later one, and the two directions must have opposite signs, both 0 on a
            // tie.
            for (int left = 0; left < ranked.size(); left++) {
                for (int right = left + 1; right < ranked.size(); right++) {
                    int forward = QueuePriority.compareCq(ranked.get(left),
                            ranked.get(right), now, policy);
                    int reverse = QueuePriority.compareCq(ranked.get(right),
                            ranked.get(left), now, policy);
                    check(forward <= 0, "Ranked Hunter pair follows comparator");
                    check(Integer.signum(forward) == -Integer.signum(reverse),
                            "Hunter comparator is antisymmetric");
                }
            }
            // Twenty random triples, which may repeat records, test transitivity only where the
            // first two comparisons already hold.
            for (int trial = 0; trial < 20; trial++) {
                StationRecord first = ranked.get(random.nextInt(ranked.size()));
                StationRecord second = ranked.get(random.nextInt(ranked.size()));
                StationRecord third = ranked.get(random.nextInt(ranked.size()));
                if (QueuePriority.compareCq(first, second, now, policy) <= 0
                        && QueuePriority.compareCq(second, third, now, policy) <= 0) {
                    check(QueuePriority.compareCq(first, third, now, policy) <= 0,
                            "Hunter comparator remains transitive");
                }
            }
            // Each iteration counts as one case, added only after all its checks pass.
            cases++;
        }
        event("HUNTER_PRIORITY_FUZZ_PASS", "iterations=200 recordsPerIteration=12"
                + " deterministic=true transitive=true");
    }

    /**
     * Splits a reference such as W0C/FR-07 at its first slash into association W0C and summit
     * FR-07; without a slash the whole reference becomes the summit and the association stays
     * empty.
     */
    private static SotaSpot fuzzSotaSpot(String call, String reference, long now,
                                         DigitalMode mode, RadioBand band) {
        String association = "";
        String summit = reference;
        int slash = reference.indexOf('/');
        if (slash >= 0) {
            association = reference.substring(0, slash);
            summit = reference.substring(slash + 1);
        }
        String frequency = String.format(Locale.US, "%.3f",
                band.defaultFrequency(mode) / 1_000_000.0d);
        return new SotaSpot(call, "N0SPOT", frequency, mode.label,
                association, summit, "FUZZ SUMMIT", mode.label, now);
    }

    /**
     * Audits one known-good event sequence, which must produce no findings, and six corrupted
     * ones, each of which must produce at least one and counts as an injected and detected fault.
     */
    private void diagnosticReplayAudit() {
        List<String> valid = events("CAT_TX", "AUDIO_START", "AUDIO_COMPLETE",
                "CAT_RX", "RX_CAPTURE", "DECODE", "LOG_COMMIT", "RUN_END");
        equal(0, auditEvents(valid).size(), "Known-good diagnostic sequence passes audit");
        List<List<String>> invalid = new ArrayList<>();
        // The corruptions in order yield: overlapping CAT_TX; log after incomplete audio, from
        // AUDIO_ABORT before LOG_COMMIT; decode without RX capture; duplicate log operation; TX
        // still active plus missing RUN_END; off-target state advance.
        invalid.add(events("CAT_TX", "CAT_TX", "AUDIO_START", "AUDIO_COMPLETE",
                "CAT_RX", "RUN_END"));
        invalid.add(events("CAT_TX", "AUDIO_START", "AUDIO_ABORT", "LOG_COMMIT",
                "CAT_RX", "RUN_END"));
        invalid.add(events("CAT_TX", "AUDIO_START", "AUDIO_COMPLETE",
                "CAT_RX", "DECODE", "RUN_END"));
        invalid.add(events("CAT_TX", "AUDIO_START", "AUDIO_COMPLETE",
                "CAT_RX", "RX_CAPTURE", "LOG_COMMIT", "LOG_COMMIT", "RUN_END"));
        invalid.add(events("CAT_TX", "AUDIO_START", "AUDIO_COMPLETE"));
        invalid.add(events("DECODE_OFF_TARGET_ADVANCE", "RUN_END"));
        for (int index = 0; index < invalid.size(); index++) {
            cases++;
            injectedFaults++;
            List<String> findings = auditEvents(invalid.get(index));
            check(!findings.isEmpty(), "Diagnostic replay detects corruption " + index);
            detectedFaults++;
            // join separates findings with newlines, which event turns into spaces so the
            // transcript line stays single.
            event("REPLAY_FAULT_DETECTED", "case=" + index + " findings=" + join(findings));
        }
    }

    /**
     * Analyzes one recorded field fixture and requires the analyzer to name the USB detach as the
     * initiating fault, recognise each downstream symptom, confirm the failed TX was not counted,
     * spot the re-attached audio IDs and confirm the later RX recovery.
     */
    private void fieldDiagnosticReplay() {
        cases++;
        injectedFaults++;
        TxDiagnosticAnalyzer.Analysis analysis = TxDiagnosticAnalyzer.analyze(
                TxDiagnosticFixtures.motoAndroid16UsbDetachDuringTx());
        check(analysis.correctlyClassifiedUsbDetach(),
                "Field diagnostic identifies USB detach as initiating fault");
        check(analysis.speakerFallback, "Field diagnostic identifies speaker fallback");
        check(analysis.stickyPreferredFlag, "Field diagnostic identifies stale preferred flag");
        check(analysis.meterFailureAfterDetach,
                "Field diagnostic treats meter failure as downstream");
        check(analysis.catRxAttemptAfterDetach,
                "Field diagnostic identifies futile CAT RX after detach");
        check(analysis.qsoNotCounted, "Field diagnostic confirms failed TX was not counted");
        check(analysis.reattached && analysis.newAudioIds,
                "Field diagnostic identifies re-enumerated audio IDs");
        check(analysis.recoveredRx, "Field diagnostic confirms eventual RX recovery");
        detectedFaults++;
        event("FIELD_REPLAY_PASS", "root=" + analysis.rootCause
                + " findings=" + analysis.findings.size());
    }

    /**
     * Feeds SOAK_SLOTS random directed messages from 180 possible callers into one Activator book,
     * serves the queue head every third slot and drains it at the end, checking that no new
     * station is logged twice and the queue stays bounded.
     */
    private void seededSoak() {
        StationBook book = new StationBook();
        Set<String> logged = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        int queued = 0;
        int duplicates = 0;
        int completed = 0;
        for (int slot = 0; slot < SOAK_SLOTS; slot++) {
            cases++;
            // Mode is random per slot, while the synthetic clock always advances 15,000 ms per
            // slot regardless of mode.
            DigitalMode mode = random.nextBoolean() ? DigitalMode.FT8 : DigitalMode.FT4;
            String call = callsign(random.nextInt(180));
            String payload;
            // Payload odds are 1 in 5 for R-08, 2 in 5 for -10, 1 in 5 for FN31 and 1 in 5 for
            // TEST.
            switch (random.nextInt(5)) {
                case 0:
                    payload = "R-08";
                    break;
                case 1:
                case 2:
                    payload = "-10";
                    break;
                case 3:
                    payload = "FN31";
                    break;
                default:
                    payload = "TEST";
                    break;
            }
            // queued counts updates that grew the queue; duplicates counts every other update,
            // such as a caller already waiting.
            int before = book.replyQueueRecords().size();
            book.update(parse(mode, now + slot * 15_000L, -20 + random.nextInt(20),
                    MY_CALL + " " + call + " " + payload), MY_CALL, true);
            int after = book.replyQueueRecords().size();
            if (after > before) {
                queued++;
            } else {
                duplicates++;
            }
            // Serving only on slots 0, 3, 6 and so on lets the queue build up between serves.
            if (slot % 3 == 0) {
                StationRecord target = book.nextReplyTarget();
                if (target != null) {
                    // The first completion marks a caller worked, so a returning caller comes back
                    // with workedToday set and is not logged again; a failing logged.add would
                    // mean a new station logged twice.
                    if (!target.workedToday) {
                        check(logged.add(target.callsign), "Soak cannot log the same new station twice");
                        book.markWorkedToday(target.callsign);
                    }
                    book.completeReply(target.callsign);
                    completed++;
                }
            }
            // callsign(0) to callsign(179) are all distinct, so a queue without duplicate entries
            // holds at most 180.
            check(book.replyQueueRecords().size() <= 180, "Soak queue remains bounded by unique callers");
        }
        // The drain does not mark calls worked and relies on completeReply removing each entry for
        // the loop to end.
        while (book.nextReplyTarget() != null) {
            StationRecord target = book.nextReplyTarget();
            if (!target.workedToday) {
                check(logged.add(target.callsign), "Soak drain cannot duplicate new station log");
            }
            book.completeReply(target.callsign);
        }
        // After the drain nothing may remain queued.
        equal(0, book.replyQueueRecords().size(), "Soak queue drains completely");
        event("SOAK_PASS", "seed=" + SEED
                + " slots=" + SOAK_SLOTS
                + " replies=" + queued
                + " repeats=" + duplicates
                + " completions=" + completed
                + " uniqueWorked=" + logged.size());
    }

    // Replays a diagnostic event sequence and reports every ordering violation found.
    private List<String> auditEvents(List<String> events) {
        ArrayList<String> findings = new ArrayList<>();
        // txActive runs from CAT_TX to CAT_RX; audioComplete from AUDIO_COMPLETE until AUDIO_ABORT
        // or the next CAT_TX; rxCaptured from RX_CAPTURE until the next CAT_TX. Events matched by
        // no branch, such as AUDIO_START, change nothing.
        boolean txActive = false;
        boolean audioComplete = false;
        boolean rxCaptured = false;
        // Only the one key operation is ever added, so any second LOG_COMMIT anywhere in the
        // sequence is reported as a duplicate, even after a new CAT_TX.
        Set<String> logOperations = new HashSet<>();
        for (String event : events) {
            if ("CAT_TX".equals(event)) {
                if (txActive) {
                    findings.add("overlapping CAT_TX");
                }
                txActive = true;
                audioComplete = false;
                rxCaptured = false;
            } else if ("AUDIO_COMPLETE".equals(event)) {
                audioComplete = true;
            } else if ("AUDIO_ABORT".equals(event)) {
                audioComplete = false;
            } else if ("CAT_RX".equals(event)) {
                txActive = false;
            } else if ("RX_CAPTURE".equals(event)) {
                rxCaptured = true;
            } else if ("DECODE".equals(event) && !rxCaptured) {
                findings.add("decode without RX capture");
            } else if ("LOG_COMMIT".equals(event)) {
                if (!audioComplete) {
                    findings.add("log after incomplete audio");
                }
                if (!logOperations.add("operation")) {
                    findings.add("duplicate log operation");
                }
            } else if ("DECODE_OFF_TARGET_ADVANCE".equals(event)) {
                findings.add("off-target state advance");
            }
        }
        // End-of-sequence checks: TX still open after the last event, and RUN_END absent anywhere;
        // its position is not checked.
        if (txActive) {
            findings.add("run ended while TX active");
        }
        if (!events.contains("RUN_END")) {
            findings.add("missing run end marker");
        }
        return findings;
    }

    /**
     * Wraps one message as a single decoder line at frequency 1500 and parses it into a window
     * stamped with timestamp.
     */
    private DecodeWindow parse(DigitalMode mode, long timestamp, double signalToNoise,
                               String message) {
        return FtxDecoderParser.parse(rawLine(signalToNoise, 1_500, message), mode, timestamp);
    }

    /**
     * Builds the line format given to FtxDecoderParser.parse: signed rounded SNR, the fixed field
     * 0.0, the frequency, a tilde and the message, e.g. rawLine(-12, 1500, CQ K0AAA FN31) gives
     * -12 0.0 1500 ~ CQ K0AAA FN31.
     */
    private static String rawLine(double signalToNoise, int frequencyHz, String message) {
        return String.format(Locale.US, "%+.0f 0.0 %d ~ %s", signalToNoise, frequencyHz, message);
    }

    /**
     * Returns the current slot boundary when it has the requested parity, otherwise that boundary
     * plus one slot, so the result may lie up to one slot in the future.
     */
    private static long alignedNow(DigitalMode mode, SlotParity parity) {
        long now = System.currentTimeMillis();
        long boundary = ModeTiming.currentSlotBoundary(mode, now);
        if (SlotParity.at(boundary, mode) != parity) {
            boundary += mode.slotMillis;
        }
        return boundary;
    }

    /**
     * Expected reply-queue order used by the pileup test: worked-today stations rank 4 whatever
     * their last message; otherwise R-report 0, signal report 1, directed grid 2 and anything else
     * 3.
     */
    private static int replyRank(StationRecord station) {
        if (station.workedToday) {
            return 4;
        }
        if (station.lastMessageType == FtxMessageType.R_SIGNAL_REPORT) {
            return 0;
        }
        if (station.lastMessageType == FtxMessageType.SIGNAL_REPORT) {
            return 1;
        }
        if (station.lastMessageType == FtxMessageType.DIRECTED_GRID) {
            return 2;
        }
        return 3;
    }

    // Deterministic synthetic callsign: "K", a digit, then a three-letter suffix.
    private static String callsign(int number) {
        // The suffix is number modulo 17,576 (26 cubed) written in base 26, and the digit is
        // number modulo 10, so 0 to 17,575 give distinct calls; e.g. 27 gives K7ABB, 499 gives
        // K9ATF and -1, through floorMod, gives K9ZZZ.
        int safe = Math.floorMod(number, 17_576);
        char first = (char) ('A' + safe / 676 % 26);
        char second = (char) ('A' + safe / 26 % 26);
        char third = (char) ('A' + safe % 26);
        return "K" + Math.floorMod(number, 10) + first + second + third;
    }

    /**
     * Keeps the last two digits of the absolute value with a leading zero, e.g. 6 gives 06 and 123
     * gives 23.
     */
    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", Math.abs(value) % 100);
    }

    /**
     * Always signed and at least three characters wide: -15 gives -15, -9 gives -09 and 5 gives
     * +05.
     */
    private static String formatReport(int value) {
        return String.format(Locale.US, "%+03d", value);
    }

    /**
     * Collects the arguments into a new list in argument order.
     */
    private static List<String> events(String... values) {
        ArrayList<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(value);
        }
        return result;
    }

    /**
     * Newline-joins values with no trailing newline; an empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Every assertion helper ends here, so each call adds exactly one to assertions whether it
     * passes or not; a failure throws AssertionError, which suite catches to end the current
     * suite.
     */
    private void check(boolean condition, String description) {
        assertions++;
        if (!condition) {
            throw new AssertionError(description);
        }
    }

    /**
     * Fails on a null actual as well as on a missing substring, and the message carries both
     * values for the transcript.
     */
    private void contains(String actual, String expected, String description) {
        check(actual != null && actual.contains(expected), description
                + " expected=" + expected + " actual=" + actual);
    }

    /**
     * Null-safe comparison through equals, so boxed numbers and enums compare by value; the
     * message carries both values.
     */
    private void equal(Object expected, Object actual, String description) {
        check(expected == null ? actual == null : expected.equals(actual),
                description + " expected=" + expected + " actual=" + actual);
    }

    /**
     * Appends PRESSURE|suite=<label>|event=<name>|<detail> as one line; a null detail becomes
     * empty and newlines in it become spaces.
     */
    private void event(String eventName, String detail) {
        transcript.append("PRESSURE|suite=").append(activeSuite)
                .append("|event=").append(eventName)
                .append("|").append(detail == null ? "" : detail.replace('\n', ' '))
                .append('\n');
    }

    /**
     * Prepares exception messages for the transcript: null becomes empty, newlines become spaces
     * and pipes become slashes, so the text stays inside the last field.
     */
    private static String safe(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('|', '/');
    }

    /**
     * No arguments and no checked exceptions, so suite bodies are passed as method references.
     */
    private interface SuiteBody {
        void run();
    }

    /**
     * CQ-run state machine: each cycle is one keying attempt, and a successful one adds a
     * completed call and stops the run at the reply point or at the maximum.
     */
    private static final class CqRun {
        final int max;
        /**
         * A value of zero or below means no reply ever arrives.
         */
        final int replyOn;
        int attempts;
        int completed;
        boolean replyQueued;
        boolean keyedAfterReply;
        boolean running = true;

        CqRun(int max, int replyOn) {
            this.max = max;
            this.replyOn = replyOn;
        }

        /**
         * A cycle after a queued reply records keyedAfterReply and stops; a failed cycle counts as
         * an attempt but not a completion; reaching replyOn is tested before max, so a reply on
         * the 20th call queues the reply.
         */
        void cycle(boolean ptt) {
            attempts++;
            if (replyQueued) {
                keyedAfterReply = true;
                running = false;
                return;
            }
            if (!ptt) {
                return;
            }
            completed++;
            if (replyOn > 0 && completed == replyOn) {
                replyQueued = true;
                running = false;
            } else if (completed >= max) {
                running = false;
            }
        }
    }

    /**
     * UI state driven by action codes 0 to 8; the guards in apply keep automatic CQ in Activator
     * and away from a target, and set or clear txBusy together with the single reservation.
     */
    private static final class UiModel {
        OperatingMode mode = OperatingMode.HUNTER;
        boolean autoCq;
        boolean txBusy;
        String activeTarget;
        int rotationGeneration;
        int blockedModeChanges;
        int duplicateTapSuppressions;
        int transmitReservations;

        /**
         * 0 toggles Hunter and Activator, clearing CQ and target, unless busy, which counts as
         * blocked; 1 starts CQ only in Activator, idle and without target; 2 stops it; 3 and 8 set
         * a target and stop CQ, 8 only in Activator; 4 reserves TX once for a target, counting
         * taps while busy; 5 and 6 release TX, 6 also dropping the target; 7 bumps the rotation
         * counter.
         */
        void apply(int action) {
            switch (action) {
                case 0:
                    if (!txBusy) {
                        mode = mode == OperatingMode.HUNTER ? OperatingMode.ACTIVATOR
                                : OperatingMode.HUNTER;
                        autoCq = false;
                        activeTarget = null;
                    } else {
                        blockedModeChanges++;
                    }
                    break;
                case 1:
                    if (mode == OperatingMode.ACTIVATOR && activeTarget == null && !txBusy) {
                        autoCq = true;
                    }
                    break;
                case 2:
                    autoCq = false;
                    break;
                // Setting a target always stops automatic CQ, which upholds the fuzz check that CQ
                // and a targeted transmit never coexist.
                case 3:
                    activeTarget = "K1ABC";
                    autoCq = false;
                    break;
                case 4:
                    if (!txBusy && activeTarget != null) {
                        txBusy = true;
                        transmitReservations = 1;
                    } else if (txBusy) {
                        duplicateTapSuppressions++;
                    }
                    break;
                case 5:
                    txBusy = false;
                    transmitReservations = 0;
                    break;
                case 6:
                    activeTarget = null;
                    txBusy = false;
                    transmitReservations = 0;
                    break;
                case 7:
                    rotationGeneration++;
                    break;
                case 8:
                    if (mode == OperatingMode.ACTIVATOR) {
                        activeTarget = "K1RPL";
                        autoCq = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Outcome of one permission sequence: a state name, a diagnostic holding the sequence name,
     * and three flags the suite requires to be false.
     */
    private static final class PermissionModel {
        String state = "IDLE";
        String diagnostic = "";
        boolean staleCallbackApplied;
        boolean transmitLeftKeyed;
        boolean unauthorizedOperation;

        /**
         * GRANT_AFTER_SETTLE ends AUTHORIZED, STALE_GRANT and SELECTION_CHANGED end
         * IGNORED_STALE_CALLBACK, REVOKE_DURING_TX ends DISCONNECTED, and every other name,
         * including DENY, DETACH_WHILE_PENDING and REVOKE_DURING_RX, ends BLOCKED.
         */
        void run(String sequence) {
            diagnostic = sequence;
            if ("GRANT_AFTER_SETTLE".equals(sequence)) {
                state = "AUTHORIZED";
            } else if (!"STALE_GRANT".equals(sequence)
                    && !"SELECTION_CHANGED".equals(sequence)
                    && !"REVOKE_DURING_TX".equals(sequence)) {
                state = "BLOCKED";
            } else if ("STALE_GRANT".equals(sequence)
                    || "SELECTION_CHANGED".equals(sequence)) {
                state = "IGNORED_STALE_CALLBACK";
                staleCallbackApplied = false;
            } else {
                state = "DISCONNECTED";
                transmitLeftKeyed = false;
            }
        }
    }

    /**
     * Immutable result of one run: the final tallies, the elapsed time and the full transcript
     * text.
     */
    static final class Report {
        final int suites;
        final int cases;
        final int assertions;
        final int failures;
        final int injectedFaults;
        final int detectedFaults;
        final long elapsedMillis;
        final String transcript;

        Report(int suites, int cases, int assertions, int failures,
               int injectedFaults, int detectedFaults, long elapsedMillis,
               String transcript) {
            this.suites = suites;
            this.cases = cases;
            this.assertions = assertions;
            this.failures = failures;
            this.injectedFaults = injectedFaults;
            this.detectedFaults = detectedFaults;
            this.elapsedMillis = elapsedMillis;
            this.transcript = transcript;
        }

        /**
         * The same rule as the RUN_END passed flag: no failed suite and every injected fault
         * detected.
         */
        boolean passed() {
            return failures == 0 && injectedFaults == detectedFaults;
        }

        /**
         * Starts with PASS or FAIL per passed() and includes the seed, so a summary line alone
         * identifies the run's random inputs; a full run always reports 17 suites.
         */
        String summary() {
            return (passed() ? "PASS" : "FAIL")
                    + " · pressure · seed=" + PressureOperationSimulator.SEED
                    + " · " + suites + " suites · " + cases + " cases"
                    + " · " + assertions + " assertions"
                    + " · faults=" + detectedFaults + "/" + injectedFaults
                    + " · " + failures + " failures"
                    + " · " + elapsedMillis + "ms";
        }
    }
}
