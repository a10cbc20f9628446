/*
 * Holds the collaborators through which a decode result is applied, plus volatile fields written
 * on one thread and read on another. The constructor requires every dependency except engine and
 * diagnostics. Static helpers decide whether an automatic-AP decode's effects are withheld, run a
 * task while swallowing failures, or post one to the main thread. logRxDiagnostics writes
 * diagnostic lines about one completed receive pass to the diagnostics host.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import app.belleto.app.Decoder;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class DecodeSession {

    public final RadioOperatingController engine;
    public final Decoder settings;
    public final SettingsStore cache;
    public final CycleController policy;
    public final QsoSession clock;
    /** The same QSO session under the name the response tasks read it by. */
    public final QsoSession qso;
    public final QsoQueueManager timing;
    public final TxCoordinator radioControl;
    public final SpotTracker stateStore;
    public final CallsignCache scheduler;
    public final QsoActionPanel logger;
    public final ReceiveHostAdapter diagnostics;
    /** The receive host under the name the response applier reads it by. */
    public final ReceiveHostAdapter host;
    public final long minReserveMs;
    public final AtomicLong sequence = new AtomicLong();
    public volatile long deadlineNanos = Long.MAX_VALUE;
    public volatile String lastStage = "";
    /** What the last FINAL decode left of the time to the next PTT deadline; unbounded outside a QSO. */
    public volatile long pttBudgetMs = Long.MAX_VALUE;
    /** The call queue's summary as the last applied decode saw it; empty for an empty queue. */
    public volatile String queueSummary = "";

    public DecodeSession(RadioOperatingController engine, Decoder settings,
                         SettingsStore cache, CycleController policy,
                         QsoSession clock, QsoQueueManager timing,
                         TxCoordinator radioControl, SpotTracker stateStore,
                         CallsignCache scheduler, QsoActionPanel logger,
                         ReceiveHostAdapter diagnostics) {
        if (settings == null || cache == null || policy == null
                || clock == null || timing == null || radioControl == null
                || stateStore == null || scheduler == null || logger == null) {
            RemoteDataLoader.throwIllegalMessage(
                    "Decode-application dependencies are required.");
            throw null;
        }
        this.engine = engine;
        this.settings = settings;
        this.cache = cache;
        this.policy = policy;
        this.clock = clock;
        // clock and qso always refer to the same instance, as do diagnostics and host below.
        this.qso = clock;
        this.timing = timing;
        this.radioControl = radioControl;
        this.stateStore = stateStore;
        this.scheduler = scheduler;
        this.logger = logger;
        // The reserve works out to 150 ms; logRxDiagnostics passes it to computeSlotEnd when it
        // reports the remaining recovery time.
        this.minReserveMs = Math.max(0L, 150L);
        this.diagnostics = diagnostics;
        this.host = diagnostics;
    }

    // Runs the task, ignoring runtime and linkage failures.
    public static void runQuietly(Runnable task) {
        try { task.run(); } catch (RuntimeException | LinkageError ignored) { }
    }

    /** Runs task on the main thread, where the screen is refreshed. */
    public static void post(Runnable task) {
        // A new Handler is made for each call; the task runs later on the main looper, not before
        // post returns.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Whether the automatic effects of a decode are withheld: the slot was decoded under the
     * AUTOMATIC AP policy and holds AP-derived candidates, but automatic AP is no longer enabled
     * (the policy was revoked while the slot was decoding).
     */
    public static boolean isSuppressed(ApDecodeMode policy, SpotWindow slot, boolean automaticEnabled) {
        // Example: policy AUTOMATIC, automaticEnabled false, and a slot holding one AP_POLICY
        // candidate gives true; the same slot with automaticEnabled true gives false. An empty
        // spot list also gives false.
        if (policy != ApDecodeMode.AUTOMATIC || automaticEnabled || slot == null) {
            return false;
        }
        for (Candidate candidate : (List<Candidate>) slot.spots) {
            if (candidate.isActionable() || candidate.tier == FrameKind.AP_POLICY) return true;
        }
        return false;
    }

    public static boolean hasApPolicyCandidate(ApDecodeMode decodePolicy,
                                               SpotWindow decoded,
                                               ApDecodeMode outcome) {
        // The same test as isSuppressed, but the current policy is passed as outcome: effects are
        // withheld when it is anything other than AUTOMATIC.
        if (decodePolicy != ApDecodeMode.AUTOMATIC
                || outcome == ApDecodeMode.AUTOMATIC || decoded == null) {
            return false;
        }
        for (Candidate candidate : (List<Candidate>) decoded.spots) {
            if (candidate.isActionable()
                    || candidate.tier == FrameKind.AP_POLICY) return true;
        }
        return false;
    }

    public final void logRxDiagnostics(FtMode mode, SlotKind optional,
                                       long completedAt, RadioStartupHelper stamped,
                                       ClientContext outcome) {
        // stamped.timer is the target call and must be non-null; an empty call skips this line.
        if (!((String) stamped.timer).isEmpty()) {
            diagnostics.logMessage("RX target continuity: call=" + (String) stamped.timer
                    + " " + ((TargetContinuity) stamped.context).status);
        }
        // The fallback line is written only when a check time was recorded (non-negative) and the
        // targeted fallback did not run. remaining is deadline minus check time, e.g. 15000 -
        // 14200 gives remaining=800ms.
        if (outcome.fallbackCheckedAtMs >= 0L && !outcome.targetedFallbackRun) {
            diagnostics.logMessage("RX targeted fallback skipped: mode="
                    + mode.label + " target=" + (String) stamped.timer
                    + " remaining=" + (outcome.slotDeadlineMs - outcome.fallbackCheckedAtMs)
                    + "ms requiredReserve=" + BelletoUtils.slotDuration(mode)
                    + "ms action=preserve-next-PTT");
        }
        if (outcome.recoveryCheckedAtMs >= 0L) {
            String performance;
            // The snapshot is read while holding the monitor of settings.stats, the same lock
            // taken by any other code that synchronizes on that object.
            synchronized (settings.stats) {
                SignalStats sample = settings.stats.snapshot(((CalibrationRequest) stamped.state).port, mode);
                // full reports minValue with sampleCount, recovery reports average with
                // retryCount, and speculative reports maxValue with errorCount, each rounded to
                // whole milliseconds.
                performance = "full=" + Math.round(sample.minValue)
                        + "ms/" + sample.sampleCount
                        + " recovery=" + Math.round(sample.average)
                        + "ms/" + sample.retryCount
                        + " speculative=" + Math.round(sample.maxValue)
                        + "ms/" + sample.errorCount;
            }
            // remaining is the slot end, computed from completedAt, the 150 ms reserve and the
            // mode, minus the time the recovery check was made.
            diagnostics.logMessage("RX adaptive full-band recovery: mode="
                    + mode.label + " attempted=" + outcome.recoveryAttempted
                    + " budget=" + outcome.recoveryBudgetMs
                    + "ms remaining=" + (BelletoUtils.computeSlotEnd(completedAt,
                            minReserveMs, mode) - outcome.recoveryCheckedAtMs)
                    + "ms performance=" + performance
                    + (outcome.recoveryAttempted ? " action=merge-deeper-pass"
                    : " action=preserve-next-PTT"));
        }
        if (outcome.deepFailure != null) {
            diagnostics.logMessage("RX deep decode failed: mode=" + mode.label
                    + " kind=" + CodeUtils.failureReasonName(outcome.deepFailure.code)
                    + " detail=" + outcome.deepFailure.text
                    + " action=retain-primary-results");
            // Besides the log line, the user is shown a notice through the notifier on the UI
            // thread.
            ActivityBinding notifier = (ActivityBinding) diagnostics.activity.components.notifier;
            notifier.runOnUi(new DeferredAction3(notifier, "Deep decode unavailable; primary decoding continues.", 1));
        }
        if (outcome.parallelDeepDecode) {
            diagnostics.logMessage("RX parallel deep decode: mode=" + mode.label
                    + " target=" + (outcome.parallelTargeted ? (String) stamped.timer : "full-band")
                    + " budget=" + outcome.parallelBudgetMs + "ms native="
                    + outcome.parallelNativeMs + "ms action=merged-before-workflow");
        }
        // The native decoder log follows on a new line and is written only when it is non-empty.
        if (!outcome.nativeLog.isEmpty()) {
            diagnostics.logMessage("RX native decoder: mode=" + mode.label
                    + " stage=" + optional.name() + "\n" + outcome.nativeLog);
        }
    }

}
