/*
 * Runs the lifecycle of an SWR antenna sweep and keeps the status the UI shows. runSweep turns a
 * request into a plan or an error text. It applies that under the monitor only if the request's
 * generation still matches and no sweep is running. stopSweep and close move a running sweep into
 * the stopping state. finishSweep turns a run's result into a restoration verdict and tuning
 * advice. state, statusMessage, config and results are read together through snapshot, and
 * runSweep and stopSweep post a UI refresh after changing them. close shuts the single worker
 * thread down with bounded waits.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SwrSweepController implements AutoCloseable {
    /**
     * The plan applied by the last successful runSweep. It is reset to null when planning fails.
     */
    public SweepPlan config;
    /**
     * Set by stopSweep and close. No method here sets it back to false.
     */
    public boolean stopRequested;
    public boolean awaitingRestore;
    public boolean closed;
    /**
     * Bumped by close. A runSweep whose argument no longer equals it discards its plan.
     */
    public long generation;
    public long activeGeneration;
    /**
     * The sweep work that close waits on for up to 12 s before shutting the executor down.
     */
    public Future pendingTask;
    public SweepRequest pendingRequest;
    public long requestGeneration;
    public boolean sweepStarted;
    public boolean sweepFinished;
    public boolean restoreFailed;
    /**
     * Index 0 holds the current SweepRun. replaceFirstResult rewrites only that entry, and close
     * empties the list.
     */
    public final ArrayList results;
    /**
     * Starts at 1. runSweep sets 3 for a usable plan and 1 otherwise. Values 4 to 6 count as
     * running, stopping is 6, and finishSweep's failures use 7.
     */
    public int state;
    public String statusMessage;
    // The last notice handed to the operator; cleared when the sweep falls back to waiting for a
    // verified radio.
    public String lastNotified;
    public final TxCoordinator context;
    public final ClockHost control;
    // The same ClockHost under the name the sweep run reads it by: it keys and releases the
    // sweep points on the radio (its lock, TX listener and TX state guard each point).
    public final ClockHost radioControl;
    public final ReceiveHostAdapter host;
    /**
     * A single worker thread, so queued sweep tasks run one at a time in submission order.
     */
    public final ExecutorService executor;
    // The transmit coordinator under the name the sweep dialog reserves the transmitter through.
    public final TxCoordinator transmitArbiter;
    // Monotonic start of the running sweep; the sweep may run 75 s past it.
    public long startedAt;
    // Set while the sweep dialog's safety and plan check is queued or running on the executor;
    // a second check is not started meanwhile.
    public boolean checking;
    // The dialog's last sweep request was recorded as seen, so an identical repeat is dropped.
    public boolean requestRecorded;

    public SwrSweepController(TxCoordinator txCoordinator, ClockHost clockHost, SpotSupport spotSupport, ReceiveHostAdapter receiveHostAdapter) {
        ExecutorService executorServiceNewSingleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(14));
        this.results = new ArrayList();
        this.state = 1;
        this.statusMessage = "Open SWR Sweep to check radio and regulatory safety.";
        // The fields that need no collaborator are set first. A null coordinator is rejected
        // through RemoteDataLoader.throwIllegalMessage before any collaborator is stored, and the
        // executor check covers the executor just created here.
        if (txCoordinator == null || executorServiceNewSingleThreadExecutor == null) {
            RemoteDataLoader.throwIllegalMessage("SWR sweep dependencies are required.");
            throw null;
        }
        this.context = txCoordinator;
        this.control = clockHost;
        this.radioControl = clockHost;
        this.host = receiveHostAdapter;
        this.executor = executorServiceNewSingleThreadExecutor;
        this.transmitArbiter = txCoordinator;
    }

    public static String describe(Throwable th) {
        return describeError(th);
    }

    /** Marks the first run with an outcome and report, as replaceFirstResult does. */
    public final void setPhase(int outcome, RadioStatusReport report) {
        replaceFirstResult(outcome, report);
    }

    public final void requestStop(String reason) {
        stopSweep(reason);
    }

    public final void stopWithReason(String reason) {
        stopSweep(reason);
    }

    public final void notifyChanged() {
        notifyUi();
    }

    /**
     * Falls back to the class's simple name for a null or blank message; otherwise returns the
     * trimmed message. For example, a bare IllegalStateException yields "IllegalStateException".
     */
    public static String describeError(Throwable th) {
        String message = th.getMessage();
        return message == null || message.trim().isEmpty() ? th.getClass().getSimpleName() : message.trim();
    }

    public final void notifyOperator(String message) {
        try {
            // lastNotified is recorded before posting, so it holds the message even if the post
            // throws. Such a failure is logged through reportFailure rather than raised.
            MainActivity activity = this.host.activity;
            this.lastNotified = message;
            activity.uiPoster.post(new ActivityMessageTask(activity, message, 5));
        } catch (RuntimeException | LinkageError e) {
            reportFailure("SWR Sweep operator notice failed: " + describeError(e));
        }
    }

    /**
     * Synchronized so that state, message, plan and results all come from one moment. The results
     * list is handed over as this object holds it.
     */
    public final synchronized ActivationRequest snapshot() {
        return new ActivationRequest(this.state, this.statusMessage, this.config, this.results);
    }

    /** The sweep's state as the activity's close path reads it: the same locked snapshot. */
    public final ActivationRequest sweepState() {
        return snapshot();
    }

    public final void stopSweep(String str) {
        synchronized (this) {
            // Only a running sweep can be stopped. Otherwise nothing changes and no UI update is
            // posted.
            if (!isRunning()) {
                return;
            }
            this.stopRequested = true;
            this.state = 6;
            // A blank reason falls back to the default stopping text, and a non-blank reason is
            // trimmed.
            this.statusMessage = str.trim().isEmpty() ? "Stopping and restoring the radio…" : str.trim();
            replaceFirstResult(1, null);
        }
        // Posted after leaving the monitor, so the UI post does not run while this lock is held.
        notifyUi();
    }

    public final void replaceFirstResult(int i, RadioStatusReport radioStatusReport) {
        // With no run recorded there is nothing to mark. The replacement keeps the run's plan and
        // readings and swaps in the new outcome and report.
        if (this.results.isEmpty()) {
            return;
        }
        SweepRun sweepRun = (SweepRun) this.results.get(0);
        this.results.set(0, new SweepRun(sweepRun.config, sweepRun.readings, i, radioStatusReport));
    }

    public final void runSweep(SweepRequest sweepRequest, long j) {
        RuntimeServiceHub planResult;
        // The plan is built before taking the monitor. Any Exception or LinkageError from the
        // device, profile or limit lookup or from planning becomes the status text instead of
        // escaping.
        try {
            ClockHost clockHost = this.control;
            Band band = sweepRequest.band;
            UsbDevice device = ((ActivityBinding) clockHost.activity.services.binding).selectedUsbDevice();
            SweepProfile profile = (SweepProfile) clockHost.hub.resolveHardwareProfile(device, new ParamSet(ParamSet.SWEEP_PROFILE, band));
            double swrLimit = ((ActivityBinding) clockHost.activity.services.binding).swrLimit();
            planResult = buildSweepPlan(sweepRequest.settings, sweepRequest.band, sweepRequest.mode, profile, sweepRequest.targetFrequency, swrLimit);
        } catch (Exception | LinkageError e) {
            planResult = RuntimeServiceHub.ofText(describeError(e));
        }
        synchronized (this) {
            // A stale or superseded request leaves the state untouched.
            if (this.closed || j != this.generation || isRunning()) {
                return;
            }
            // A plan counts only when it is non-null and its message is empty. The status then
            // reads Ready, followed by the plan settings' summary.
            if (((SweepPlan) planResult.target) != null && ((String) planResult.collaborator).isEmpty()) {
                SweepPlan sweepPlanValue = (SweepPlan) planResult.target;
                this.config = sweepPlanValue;
                this.awaitingRestore = false;
                this.state = 3;
                this.statusMessage = "Ready \u00b7 21 legal RF points \u00b7 ".concat(sweepPlanValue.settings.summary());
            } else {
                // A failed plan clears any earlier plan and returns to state 1, with the error as
                // the status.
                this.config = null;
                this.state = 1;
                this.statusMessage = (String) planResult.collaborator;
            }
        }
        notifyUi();
    }

    /**
     * The sweep plan for a request: the band's regulatory-safe segments under the operator's
     * allocation catalog (PrefixInfo.cqZone names it: 1 U.S. General privileges, 2 Canadian RBR-4
     * allocations), cut to the ranges the radio can sweep, then SweepPlan.create over them with
     * the SWR protection limit as the usability threshold. What stops a plan comes back as the
     * hub's text, which the caller shows as the status.
     */
    public static RuntimeServiceHub buildSweepPlan(PrefixInfo settings, Band band, FtMode mode, SweepProfile profile,
                                                   long targetFrequency, double swrLimit) {
        if (settings == null || !settings.isLocal()) {
            // A catalog that cannot be used says why in its label (outside its date window, or an
            // operating area it holds no allocations for).
            return RuntimeServiceHub.ofText(settings == null || settings.label.isEmpty()
                    ? "SWR Sweep needs a current regulatory allocation catalog; select your allocations first."
                    : settings.label);
        }
        if (band == null || mode == null || profile == null) {
            return RuntimeServiceHub.ofText("SWR Sweep needs a band, a mode and a verified radio sweep profile.");
        }
        long[][] allocations = allocatedSegments(settings.cqZone, band);
        if (allocations == null) {
            return RuntimeServiceHub.ofText("SWR Sweep is not available on " + band.label + " under " + settings.displayName() + ".");
        }
        ArrayList segments = new ArrayList();
        // Allocations and radio ranges are both in frequency order, so the cut segments are too.
        for (long[] allocation : allocations) {
            for (SweepRange range : profile.tones) {
                // Each allocation is cut against each radio range. For example, allocation
                // 7_025_000–7_125_000 and range 7_000_000–7_100_000 give the segment
                // 7_025_000–7_100_000, while ranges that only touch or miss give nothing.
                long start = Math.max(allocation[0], range.startHz);
                long end = Math.min(allocation[1], range.endHz);
                if (start < end) {
                    segments.add(new SafeSweepSegment(start, end, false));
                }
            }
        }
        if (segments.isEmpty()) {
            return RuntimeServiceHub.ofText("The radio cannot sweep inside the " + band.label + " allocation.");
        }
        // A target of 0 or less skips this check. A positive target must fall inside at least one
        // segment.
        if (targetFrequency > 0L) {
            boolean inside = false;
            for (Object segment : segments) {
                inside |= ((SafeSweepSegment) segment).contains(targetFrequency);
            }
            if (!inside) {
                return RuntimeServiceHub.ofText("The requested frequency is outside the regulatory-safe sweep union.");
            }
        }
        // A plan the segments cannot hold throws; runSweep shows its message as the status.
        return new RuntimeServiceHub(SweepPlan.create(band, mode, settings, profile, segments, swrLimit), "");
    }

    /**
     * The band's segments open to the jurisdiction's operator, lowest first, in Hz (both ends
     * inclusive); null where the sweep has none (an unknown jurisdiction, or the channelized 60 m
     * band). Jurisdiction 1 follows the U.S. General class privileges of 47 CFR 97.301(d); under
     * jurisdiction 2 the whole band as the band table bounds it is open.
     */
    public static long[][] allocatedSegments(int jurisdiction, Band band) {
        // B60 is checked before the jurisdiction, so it returns null under either one.
        if (band == Band.B60 || (jurisdiction != 1 && jurisdiction != 2)) {
            return null;
        }
        if (jurisdiction == 1) {
            switch (band) {
                case B80:
                    return new long[][] {{3_525_000L, 3_600_000L}, {3_800_000L, 4_000_000L}};
                case B40:
                    return new long[][] {{7_025_000L, 7_125_000L}, {7_175_000L, 7_300_000L}};
                case B20:
                    return new long[][] {{14_025_000L, 14_150_000L}, {14_225_000L, 14_350_000L}};
                case B15:
                    return new long[][] {{21_025_000L, 21_200_000L}, {21_275_000L, 21_450_000L}};
                case B13CM:
                    return new long[][] {{2_300_000_000L, 2_310_000_000L}, {2_390_000_000L, 2_450_000_000L}};
                default:
                    break;
            }
        }
        // Also reached under jurisdiction 1 for bands without their own entry above, which then
        // get the whole band table range.
        return new long[][] {{band.lowHz, band.highHz}};
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        Future future;
        synchronized (this) {
            // A second close returns at once, so the waits below happen only once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            // Bumping the generation makes any plan still being built discard itself in runSweep.
            this.generation++;
            this.stopRequested = true;
            this.results.clear();
            // Only a running sweep moves to state 6. An idle one keeps its state, but its results
            // are already gone.
            if (isRunning()) {
                this.state = 6;
                this.statusMessage = "Application closing; restoring the radio…";
            }
            // The task is read under the monitor but awaited outside it, so the wait does not hold
            // this object's lock.
            future = this.pendingTask;
        }
        if (future != null) {
            try {
                future.get(12L, TimeUnit.SECONDS);
            } catch (InterruptedException unused) {
                Thread.currentThread().interrupt();
            } catch (TimeoutException unused2) {
                reportFailure("SWR Sweep cleanup exceeded the shutdown deadline.");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Checked exceptions, RuntimeExceptions and LinkageErrors are logged. Any other
                // Error from the task is rethrown.
                if (!(cause instanceof Error) || (cause instanceof LinkageError)) {
                    reportFailure("SWR Sweep shutdown failed: " + describeError(e));
                } else {
                    throw ((Error) cause);
                }
            }
        }
        this.executor.shutdown();
        try {
            // After shutdown, a worker still busy after 12 s is interrupted with shutdownNow. An
            // interrupt during the wait restores the thread's flag and does the same.
            if (!this.executor.awaitTermination(12L, TimeUnit.SECONDS)) {
                reportFailure("SWR Sweep worker did not stop after cleanup.");
                this.executor.shutdownNow();
            }
        } catch (InterruptedException unused3) {
            Thread.currentThread().interrupt();
            this.executor.shutdownNow();
        }
        // If the worker is still alive after both waits, SpotClient.raiseStateMessage is called
        // with the handover message.
        if (!this.executor.isTerminated()) {
            SpotClient.raiseStateMessage("Radio service worker has not confirmed shutdown; hardware handover is blocked.");
        }
    }

    /**
     * Synchronized and reentrant, so it is also called from inside this object's own synchronized
     * blocks.
     */
    public final synchronized boolean isRunning() {
        int i = this.state;
        return i == 4 || i == 5 || i == 6;
    }

    public final void notifyUi() {
        try {
            MainActivity mainActivity = this.host.activity;
            // A RuntimeException or LinkageError while posting is logged instead of thrown.
            mainActivity.uiPoster.post(new Config(mainActivity, 11));
        } catch (RuntimeException | LinkageError e) {
            reportFailure("SWR Sweep UI update failed: " + describeError(e));
        }
    }

    public final void reportFailure(String str) {
        // A RuntimeException or LinkageError while logging is dropped, so a failed report does not
        // itself throw those.
        try {
            ((ActivityBinding) this.host.activity.services.binding).logMessage(str);
        } catch (RuntimeException | LinkageError unused) {
        }
    }

    public final void finishSweep(SweepResult result) {
        // A missing result is a failure: state 7, and outcome 5 on the current run.
        if (result == null) {
            this.state = 7;
            this.statusMessage = "The radio returned no sweep result.";
            replaceFirstResult(5, null);
            return;
        }
        String summary = (String) result.message;
        int outcome = result.code;
        // The sweep run hands back the radio's restoration report as its value.
        RadioStatusReport report = (RadioStatusReport) result.value;
        // Only a non-null, complete restoration report counts as restored. Otherwise the outcome
        // just written is overwritten with 5, and state 7 ends the method without advice.
        int restored = report != null && report.isComplete() ? 1 : 0;
        replaceFirstResult(outcome, report);
        if (restored == 0) {
            this.state = 7;
            this.statusMessage = report == null ? "Radio restoration result was unavailable; Retest is disabled."
                    : "Radio restoration failed: ".concat(report.summary());
            replaceFirstResult(5, report);
            return;
        }
        // State 3 is the same state a usable plan puts the controller in. The rest only builds the
        // advice that is appended to the summary.
        this.state = 3;
        SweepRun run = (SweepRun) this.results.get(0);
        SweepAdvice advice;
        if (run == null) {
            advice = SweepAdvice.unavailable("No sweep result is available.");
        } else {
            SweepPlan plan = run.config;
            // Only readings with hasReading take part. They are sorted by the LongKeyFunction key,
            // and the span check below treats the first and last as the frequency ends.
            ArrayList valid = new ArrayList<>();
            for (SweepReading reading : (List<SweepReading>) run.readings) {
                if (reading.hasReading) {
                    valid.add(reading);
                }
            }
            valid.sort(Comparator.comparingLong(new LongKeyFunction(0)));
            if (valid.size() < 5) {
                advice = SweepAdvice.unavailable("At least five valid readings are required.");
            } else {
                long target = plan.targetFrequency;
                List points = plan.sweepPoints;
                int size = valid.size();
                int below = 0;
                int above = 0;
                int index = 0;
                // Counts readings strictly below and strictly above the target. A reading exactly
                // on the target counts for neither side.
                while (index < size) {
                    Object item = valid.get(index);
                    index++;
                    long frequency = ((SweepReading) item).frequencyHz;
                    if (frequency < target) {
                        below++;
                    }
                    if (frequency > target) {
                        above++;
                    }
                }
                if (below != 0 && above != 0) {
                    // The spans are compared in integers as measured times 5 against planned times
                    // 2. For example, a 200 kHz plan needs at least 80 kHz measured, and 79 kHz
                    // fails.
                    long planSpan = (Long) points.get(points.size() - 1) - (Long) points.get(0);
                    long measuredSpan = ((SweepReading) valid.get(valid.size() - 1)).frequencyHz - ((SweepReading) valid.get(0)).frequencyHz;
                    // The measured span must cover at least 40 % of the planned span.
                    if (planSpan > 0L && measuredSpan * 5L >= planSpan * 2L) {
                        SweepReading lowest = run.lowestReading();
                        long lowFrequency = lowest.frequencyHz;
                        Double lowSwr = lowest.swr;
                        int pointIndex = points.indexOf(lowFrequency);
                        // The minimum must sit at an interior plan point so that both neighbours
                        // exist. indexOf gives -1 when the frequency is not a plan point, which
                        // also fails here.
                        if (pointIndex > 0 && pointIndex < points.size() - 1) {
                            SweepReading previous = SweepAdvice.readingAt(run, (Long) points.get(pointIndex - 1));
                            // After this increment pointIndex names the next plan point. previous
                            // and next are looked up as readings of the run, and either can be
                            // null when that point was not measured.
                            pointIndex++;
                            SweepReading next = SweepAdvice.readingAt(run, (Long) points.get(pointIndex));
                            if (previous != null) {
                                long previousFrequency = previous.frequencyHz;
                                if (next != null) {
                                    long nextFrequency = next.frequencyHz;
                                    if (SweepAdvice.isContiguous(plan, previousFrequency, lowFrequency)
                                            && SweepAdvice.isContiguous(plan, lowFrequency, nextFrequency)) {
                                        // A distinct minimum needs both neighbours to be strictly
                                        // higher. A tie on either side gives the no-minimum
                                        // advice.
                                        if (!(previous.swr <= lowSwr) && !(next.swr <= lowSwr)) {
                                            double swrValue = lowSwr;
                                            double threshold = plan.swrThreshold;
                                            // The minimum must also be below the plan's
                                            // swrThreshold; a value equal to the threshold is
                                            // rejected.
                                            if (swrValue >= threshold) {
                                                advice = SweepAdvice.unavailable(String.format(Locale.US,
                                                        "The minimum SWR %.2f is not below the %.2f usability threshold.",
                                                        lowSwr, Double.valueOf(threshold)));
                                            } else {
                                                // The tolerance is half the smaller neighbour step,
                                                // and at least 1 Hz. For example, points 7_095_000,
                                                // 7_100_000 and 7_105_000 give 2_500 Hz. A 7_102_000
                                                // target is then near, and a 7_110_000 target is
                                                // reported as the antenna being electrically long.
                                                long min = Math.min(lowFrequency - previousFrequency, nextFrequency - lowFrequency);
                                                String s = String.format(Locale.US, "%.6f MHz",
                                                        Double.valueOf(lowFrequency / 1E06));
                                                advice = Math.abs(lowFrequency - target) <= Math.max(1L, min / 2L)
                                                        ? new SweepAdvice(0,
                                                        StringConcat.concat("The measured SWR minimum is near the selected target (",
                                                        s, ")."))
                                                        : lowFrequency < target
                                                        ? new SweepAdvice(0,
                                                        StringConcat.concat("The SWR minimum is below the target at ", s,
                                                        "; the antenna appears electrically long, so shorten cautiously."))
                                                        : new SweepAdvice(0,
                                                        StringConcat.concat("The SWR minimum is above the target at ", s,
                                                        "; the antenna appears electrically short, so lengthen cautiously."));
                                            }
                                        } else {
                                            advice = SweepAdvice.unavailable("The readings do not contain a distinct SWR minimum.");
                                        }
                                    } else {
                                        advice = SweepAdvice.unavailable("The lowest SWR borders an unmeasured point or regulatory gap.");
                                    }
                                } else {
                                    advice = SweepAdvice.unavailable("The lowest SWR borders an unmeasured point or regulatory gap.");
                                }
                            } else {
                                advice = SweepAdvice.unavailable("The lowest SWR borders an unmeasured point or regulatory gap.");
                            }
                        } else {
                            advice = SweepAdvice.unavailable("The lowest SWR is at an unbounded measured edge.");
                        }
                    } else {
                        advice = SweepAdvice.unavailable("The measured frequency span is too narrow to identify a trend.");
                    }
                } else {
                    advice = SweepAdvice.unavailable("Valid readings must cover both sides of the selected target.");
                }
            }
        }
        // The summary and the advice share one status. The run then carries the sweep's own
        // outcome and report again.
        this.statusMessage = summary + " " + advice.text;
        replaceFirstResult(outcome, report);
    }
}
