/*
 * Runs the native decoder on receive windows and keeps the timing history and counters that size
 * later decodes. decode takes one request down one of two paths. Late stages get a single budgeted
 * pass. Other stages get a main pass, and for FINAL this may add a DecodeTask on the handoff
 * worker and, for a hinted request, a backup hinted pass. The outputs are merged line by line,
 * parsed again, and returned with their timings. Every write to the shared DecodeHistory here
 * holds its monitor, since DecodeTask reads the same history from the handoff thread. reset and
 * close remove waiting windows and leave a note on each through the reporter.
 */
package app.belleto.app;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.LongKeyFunction;
import unnamed.PortSettings;
import unnamed.DecodeTrace;
import unnamed.ReceiveWindowHistory;
import unnamed.Candidate;
import unnamed.FilterPredicate;
import unnamed.DecoderOptions;
import unnamed.Clock;
import unnamed.PrioritizedTask;
import unnamed.DecodeHistory;
import unnamed.CalibrationRequest;
import unnamed.NamedThreadFactory;
import unnamed.Outcome;
import unnamed.AudioSample;
import unnamed.ClientContext;
import unnamed.ValueExtractor;
import unnamed.TypedLongSupplier;
import unnamed.Options;
import unnamed.BelletoUtils;
import unnamed.Ft8Parser;
import unnamed.ActivityBinding;
import unnamed.EntryComparator;
import unnamed.SwrSampleWindow;
import unnamed.SignalStats;
import unnamed.FtMode;
import unnamed.ValueExtractor2;
import unnamed.DecodeJob;
import unnamed.DecodeListener;
import unnamed.SlotKind;
import unnamed.SpotWindow;

/**
 * Owns the native decoder path.
 *
 * Executors:
 * - {@link #queuedExecutor}: single worker with a priority queue for scheduled slot decodes.
 * - {@link #handoffExecutor}: single worker on a SynchronousQueue that runs a background
 * decode in parallel with a FINAL decode.
 */
public final class Decoder implements AutoCloseable {

    public volatile boolean closed;

    /**
     * Its source is cast to ActivityBinding for wall-clock nowMs, which is used for slot-end
     * arithmetic, while durations are measured with Clock.monotonicMs.
     */
    public final TypedLongSupplier runtime;
    /**
     * Per-port, per-mode decode timings. decode folds pass durations into it, and workBudget turns
     * it into the work a pass may use before a deadline.
     */
    public final DecodeHistory cache = new DecodeHistory(1);
    /** The decode timings under the name the decode session reads them by. */
    public final DecodeHistory stats = cache;
    public final AtomicLong sequence = new AtomicLong();
    public final Object lock = new Object();
    public final ThreadPoolExecutor queuedExecutor;
    public final ThreadPoolExecutor handoffExecutor;
    public final AtomicLong decodeCount = new AtomicLong();
    public final AtomicLong timeoutCount = new AtomicLong();
    public final AtomicLong failureCount = new AtomicLong();
    public final AtomicLong cancelCount = new AtomicLong();
    public final AtomicLong rejectCount = new AtomicLong();
    /**
     * Long.MIN_VALUE means no finish has been recorded, and decode then counts the scheduled side
     * as idle.
     */
    public final AtomicLong lastFinish = new AtomicLong(Long.MIN_VALUE);
    public volatile long lastTime;
    public final ReceiveWindowHistory reporter = new ReceiveWindowHistory(6);
    /**
     * Compared with each request's rig config. A change clears the cached timings, so budgets are
     * never sized from another configuration's speed.
     */
    public DecoderOptions lastConfig = new DecoderOptions();
    public final SwrSampleWindow gate = new SwrSampleWindow(1);
    /** The last windows that lost decode work, as the diagnostics list them. */
    public final SwrSampleWindow lossWindows = gate;
    // The scheduled-decode executor and the window notes under the names the receive host uses.
    public final ThreadPoolExecutor executor;
    public final DecodeTrace trace = new DecodeTrace(reporter);
    // Windows the full queue turned away (rejected) or pushed out (evicted); droppedRecent is
    // reset by whoever reports it, droppedTotal (droppedCount) never.
    public final AtomicLong droppedTotal = new AtomicLong();
    public final AtomicLong droppedCount = droppedTotal;
    public final AtomicLong droppedRecent = new AtomicLong();
    public final AtomicLong rejected = new AtomicLong();
    public final AtomicLong evicted = new AtomicLong();
    // The same counters under the names of the decode queue diagnostics.
    public final AtomicLong rejectedCount = rejected;
    public final AtomicLong evictedCount = evicted;
    /** Queued windows dropped because a later pass of the same window replaced them. */
    public final AtomicLong supersededCount = new AtomicLong();
    /**
     * Long.MIN_VALUE means no drop since the last reset, and reset restores it.
     */
    public final AtomicLong lastDropAt = new AtomicLong(Long.MIN_VALUE);
    public final AtomicLong taskIds = new AtomicLong();
    public volatile DecodeListener listener;
    /** Continuous CW receive owns the audio, so no FT window is queued. */
    public volatile boolean continuousCwActive;
    /** Cleared when the receive loop stops handing windows in. */
    public volatile boolean accepting = true;
    public volatile boolean running;
    /** Raised on every reset, so work queued before it can tell it is stale. */
    public volatile long generation;

    public Decoder(TypedLongSupplier runtime) {
        this.runtime = runtime;
        // One worker. The PriorityBlockingQueue is unbounded (11 is only its initial capacity), so
        // a full queue never causes rejection, and EntryComparator decides which waiting window
        // runs next.
        this.queuedExecutor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(11, new EntryComparator(7)),
                new NamedThreadFactory(2));
        this.executor = queuedExecutor;
        // A SynchronousQueue holds nothing, so with AbortPolicy a submit is rejected whenever the
        // single worker is already busy. decode catches that and continues with one pass.
        this.handoffExecutor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                new NamedThreadFactory(3),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Later stages rank higher: FINAL 3, RECEIVE_ONLY_LATE 2, LATE 1. Any other stage, EARLY
     * included, gets 0.
     */
    public static int priorityOf(SlotKind stage) {
        if (stage == SlotKind.FINAL) return 3;
        if (stage == SlotKind.RECEIVE_ONLY_LATE) return 2;
        if (stage == SlotKind.LATE) return 1;
        return 0;
    }

    /**
     * True when the request has a non-empty note and its maxLevel lies within 200..3000.
     */
    public static boolean isLateWindow(CalibrationRequest request) {
        // For example, a non-empty note with maxLevel 1500 gives true, while maxLevel 3001 or an
        // empty note gives false.
        return !(request.note.isEmpty() || request.maxLevel < 200 || request.maxLevel > 3000);
    }

    @Override
    public void close() {
        // shutdownNow returns the tasks that never started. Each gets a note, so the window's
        // history shows why no result arrived.
        for (Runnable removed : queuedExecutor.shutdownNow()) {
            if (removed instanceof PrioritizedTask task) {
                final DecodeJob snap = task.task;
                reporter.setWindowNote(snap.mode, snap.receiveStartMs, snap.stage,
                        "canceled: decoder stopped");
            }
        }
        // Nothing can be waiting in a SynchronousQueue, so this only stops the worker and
        // interrupts a running background decode.
        handoffExecutor.shutdownNow();
    }

    /** The queued task that would run last, or null when nothing waits. */
    public final PrioritizedTask lowestPriorityQueued() {
        PrioritizedTask lowest = null;
        for (Runnable queued : queuedExecutor.getQueue()) {
            // compareWith above 0 means the task ranks after the current pick, so the survivor is
            // the one that would run last. Entries that are not PrioritizedTask are ignored.
            if (queued instanceof PrioritizedTask task && (lowest == null || task.compareWith(lowest) > 0)) {
                lowest = task;
            }
        }
        return lowest;
    }

    /**
     * Forgets the decode timings and the drop counts and starts a new generation. Queued windows
     * are cancelled, since they belong to the old generation.
     */
    public final void reset() {
        generation++;
        // Iterates a copied array so that removing entries cannot disturb the loop. remove returns
        // false for a task the worker took in the meantime, and only tasks actually removed get
        // the reset note.
        for (Runnable queued : queuedExecutor.getQueue().toArray(new Runnable[0])) {
            if (queuedExecutor.getQueue().remove(queued) && queued instanceof PrioritizedTask task) {
                reporter.setWindowNote(task.task.mode, task.task.receiveStartMs, task.task.stage,
                        "canceled: decoder reset");
            }
        }
        synchronized (cache) {
            // Cleared under the same monitor that decode holds while updating timings, so a
            // concurrent update cannot land in a half-cleared history.
            cache.entries.clear();
        }
        // droppedTotal, rejected, evicted and supersededCount keep counting across resets. Only
        // the recent count and the last-drop time restart.
        droppedRecent.set(0L);
        lastDropAt.set(Long.MIN_VALUE);
    }

    /**
     * Runs the native decode for one request and parses its output.
     */
    public final ClientContext decode(CalibrationRequest request) {
        final DecodeJob snapshot = request.rig;
        final FtMode mode = snapshot.mode;
        final int minAttempts = request.minLevel;
        final int maxAttempts = request.maxLevel;
        final long offset = request.frequencyHz;

        if (!lastConfig.equals(snapshot.config)) {
            synchronized (cache) {
                cache.entries.clear();
            }
            lastConfig = request.rig.config;
        }

        final PortSettings port = request.port;
        final long receiveStartMs = snapshot.receiveStartMs;
        final SlotKind stage = snapshot.stage;
        final AudioSample audioSnap = snapshot.audio;
        // Both late stages return from the branch below after a single pass. No background or
        // backup decode runs for them.
        final boolean isLateStage = stage == SlotKind.LATE || stage == SlotKind.RECEIVE_ONLY_LATE;

        if (isLateStage) {
            final long lateNow = ((ActivityBinding) runtime.source).nowMs();
            final long receiveSlotEndMs = BelletoUtils.computeSlotEnd(receiveStartMs, offset, mode);
            final boolean receiveOnly = stage == SlotKind.RECEIVE_ONLY_LATE;
            final int lateBudget;
            if (receiveOnly) {
                // Receive-only late passes get a fixed allowance that does not depend on the
                // clock: 1350 for FT8, the mode's late maximum otherwise.
                lateBudget = mode == FtMode.FT8 ? 1350 : DecodeHistory.maxLateDecodeMs(mode);
            } else {
                // Other late passes get the time left until 250 ms before two periods after
                // receive start, capped at the late maximum and floored at 0. For example, with a
                // 15000 ms period, start 0 and now 29000: 30000 − 29000 − 250 = 750. At now 29800
                // the value is negative, so the budget is 0.
                lateBudget = (int) Math.max(0L,
                        Math.min(DecodeHistory.maxLateDecodeMs(mode),
                                mode.periodMs * 2L + receiveStartMs - lateNow - 250L));
            }
            final boolean lateEntryWindow = isLateWindow(request);
            // Without a budget the native decode is skipped.
            final boolean hasLateBudget = lateBudget > 0;
            String lateRaw = "";
            final long lateDecodeMs;
            if (hasLateBudget) {
                final int lateToneHz;
                // A hinted pass sends sampleCount where a plain pass sends toneHz, matching
                // DecodeTask. Plain receive-only passes raise toneHz to at least 1000.
                if (lateEntryWindow) {
                    lateToneHz = request.sampleCount;
                } else {
                    lateToneHz = receiveOnly ? Math.max(1000, request.toneHz) : request.toneHz;
                }
                final long lateDecodeT0 = Clock.monotonicMs();
                // A hinted pass narrows the window to maxAttempts ± minAttempts clipped to
                // 200..3000, so 1500 and 100 give 1400..1600. A plain pass searches all of
                // 200..3000. Each native call gets its own clone of the config values.
                lateRaw = NativeDecoder.decodePcmConfigured(
                        audioSnap.pcm, audioSnap.timestamps, 48000, mode.nativeId,
                        lateEntryWindow ? Math.max(200, maxAttempts - minAttempts) : 200,
                        lateEntryWindow ? Math.min(3000, maxAttempts + minAttempts) : 3000,
                        port.depth,
                        !lateEntryWindow, lateBudget, lateEntryWindow, receiveStartMs,
                        lateEntryWindow ? request.attempts : 0,
                        lateToneHz,
                        request.label, request.detail, request.mode, snapshot.config.values.clone());
                lateDecodeMs = Clock.monotonicMs() - lateDecodeT0;
                // Late durations go into maxValue counted by errorCount, kept apart from FINAL
                // (minValue/sampleCount) and background (average/retryCount) durations. Zero-ms
                // readings are skipped.
                synchronized (cache) {
                    if (lateDecodeMs > 0) {
                        final SignalStats ls = cache.statsFor(port, mode);
                        ls.maxValue = DecodeHistory.updateAverage(ls.maxValue, ls.errorCount, lateDecodeMs);
                        ls.errorCount++;
                    }
                }
            } else {
                lateDecodeMs = 0L;
            }
            final long lateParseT0 = Clock.monotonicMs();
            // With no budget the parser is handed the empty string, and decode time is reported as
            // 0.
            SpotWindow parsed = Ft8Parser.parseSpots(receiveStartMs, mode, lateRaw);
            final long lateParseMs = Clock.monotonicMs() - lateParseT0;
            final String decoderMessages = lateRaw;
            // A hinted pass reports the slot end and now in the first time fields. A plain pass
            // reports its budget and now in the later fields. The background-decode fields stay
            // false and 0.
            return new ClientContext(
                    parsed,
                    lateDecodeMs,
                    lateParseMs,
                    lateEntryWindow && hasLateBudget,
                    receiveSlotEndMs,
                    lateEntryWindow ? lateNow : -1L,
                    !lateEntryWindow && hasLateBudget,
                    !lateEntryWindow ? lateBudget : 0,
                    !lateEntryWindow ? lateNow : -1L,
                    false,
                    false,
                    0,
                    0L,
                    extractDiagnostics(decoderMessages),
                    null);
        }

        final int maxCandidates;
        // FINAL gets what is left of frame plus period after the offset, the late offset, one slot
        // duration and 200 ms, and never less than 250. Other stages get the early-to-late gap
        // minus 200, clamped to 150..500: a gap of 1000 gives 500, 400 gives 200, and any gap
        // under 350 gives 150.
        if (stage == SlotKind.FINAL) {
            maxCandidates = (int) Math.max(250L,
                    mode.frameMs() + mode.periodMs - Math.max(0L, offset) - mode.lateOffsetMs
                            - BelletoUtils.slotDuration(mode) - 200L);
        } else {
            maxCandidates = mode == null
                    ? 150
                    : (int) Math.max(150L,
                            Math.min(500L,
                                    Math.max(0L, mode.lateOffsetMs - mode.earlyOffsetMs) - 200L));
        }

        // For FINAL this is the slot end, which serves as the background task's deadline and the
        // reference for the 300 ms margins below. Other stages get -1, which is never read.
        final long finalSeqId = stage == SlotKind.FINAL
            ? BelletoUtils.computeSlotEnd(receiveStartMs, offset, mode)
            : -1;
        boolean needsRetry = false;
        Future<Options> retryResult = null;
        if (stage == SlotKind.FINAL) {
            // Background decode on the handoff executor, only while the scheduled queue is idle
            // and more than 300 ms remain before the slot end.
            ThreadPoolExecutor retryExecutor = handoffExecutor;
            long cutoffMs = finalSeqId - ((ActivityBinding) runtime.source).nowMs();
            if (cutoffMs > 300L) {
                long lastFinishMs = lastFinish.get();
                long sinceLastFinish = Clock.monotonicMs() - lastFinishMs;
                // Idle requires all of the following: nothing waiting in the scheduled queue; a
                // full period since the last finish, no finish recorded, or a monotonic clock that
                // ran backwards; a positive work budget before the slot end; and an open handoff
                // executor.
                boolean idle = queuedExecutor.getQueue().size() <= 0
                        && (lastFinishMs == Long.MIN_VALUE
                            || sinceLastFinish < 0L
                            || sinceLastFinish >= request.rig.mode.periodMs)
                        && cache.workBudget(request.port, request.rig.mode, cutoffMs) > 0
                        && !retryExecutor.isShutdown();
                if (idle) {
                    try {
                        // The task receives the slot end as its deadline, so it sizes its own
                        // budget from the time left when it actually starts.
                        Future<Options> retry = retryExecutor.submit(new DecodeTask(this, request, finalSeqId));
                        retryResult = retry;
                        needsRetry = true;
                    } catch (RejectedExecutionException ignored) {
                        // Handoff worker still busy; continue with the single pass.
                    }
                }
            }
        }

        final long t0 = Clock.monotonicMs();
        // This main pass runs alongside any background decode. EARLY uses depth 0 and other stages
        // fullDepth, only FINAL sets the flag in that position, and the window is the full
        // 200..3000 with no DT centre.
        String raw = NativeDecoder.decodePcmConfigured(
                audioSnap.pcm, audioSnap.timestamps, 48000, mode.nativeId, 200, 3000, stage == SlotKind.EARLY ? 0 : port.fullDepth,
                stage == SlotKind.FINAL, maxCandidates, false, receiveStartMs, 0, request.toneHz, request.label, request.detail, request.mode, snapshot.config.values.clone());
            
        long decodeMs = Clock.monotonicMs() - t0;

        // Record the FINAL decode duration.
        if (stage == SlotKind.FINAL) {
            synchronized (cache) {
                if (decodeMs > 0) {
                    final SignalStats s = cache.statsFor(port, mode);
                    // FINAL durations go to minValue counted by sampleCount. The lock is held
                    // because DecodeTask reads this history from the handoff thread.
                    s.minValue = DecodeHistory.updateAverage(s.minValue, s.sampleCount, decodeMs);
                    s.sampleCount++;
                }
            }
        }
        long parseStartMs = Clock.monotonicMs();
        SpotWindow parsed = Ft8Parser.parseSpots(receiveStartMs, mode, raw);
        long parseMs = Clock.monotonicMs() - parseStartMs;
        
        Options retryWork;
        // A finished task is collected without waiting, so get can only throw here on failure,
        // cancellation or interrupt.
        if (retryResult != null && retryResult.isDone()) {
            try {
                retryWork = retryResult.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared, so callers further up still see
                // it.
                Thread.currentThread().interrupt();
                retryWork = errorResult(e);
            } catch (CancellationException e) {
                retryWork = errorResult(e);
            } catch (ExecutionException e) {
                retryWork = fromExecutionException(e);
            }
        } else if (retryResult != null) {
            // An unfinished task is waited for only until 300 ms before the slot end. With slot
            // end 10000 and now 9500, the wait is 200 ms. At now 9800 the value is −100, so the
            // task is cancelled and nothing is collected.
            final long retryTailDeadlineMs = finalSeqId - ((ActivityBinding) runtime.source).nowMs() - 300L;
            if (retryTailDeadlineMs > 0) {
                try {
                    retryWork = retryResult.get(retryTailDeadlineMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    retryResult.cancel(true);
                    Thread.currentThread().interrupt();
                    retryWork = errorResult(e);
                } catch (CancellationException e) {
                    retryWork = errorResult(e);
                } catch (ExecutionException e) {
                    retryWork = fromExecutionException(e);
                } catch (TimeoutException e) {
                    // cancel(true) interrupts the handoff worker. The result records outcome code
                    // 2 with the TimeoutException.
                    retryResult.cancel(true);
                    retryWork = new Options(
                            false, false, 0, 0L, "",
                            new Outcome(2, e));
                }
            } else {
                retryResult.cancel(true);
                // A null result means no merge, and the returned context shows zero background
                // work and a null status.
                retryWork = null;
            }
        } else {
            retryWork = null;
        }

        // Merge a completed background decode into the output and parse again.
        if (needsRetry && retryWork != null) {
            // completed is false on every error path and when DecodeTask found no budget, so only
            // real native output is merged.
            if (retryWork.completed) {
                long retryMs = retryWork.decodeMs;
                synchronized (cache) {
                    if (retryMs > 0) {
                        final SignalStats s = cache.statsFor(port, mode);
                        // Background durations are kept in average, counted by retryCount.
                        s.average = DecodeHistory.updateAverage(s.average, s.retryCount, retryMs);
                        s.retryCount++;
                    }
                }
                // mergeLines drops lines that both passes produced, so a message decoded twice is
                // parsed once. The merged text is parsed again from scratch, and that parse time
                // is added.
                raw = mergeLines(raw, retryWork.output);
                long mergeDecodeStartMs = Clock.monotonicMs();
                parsed = Ft8Parser.parseSpots(receiveStartMs, mode, raw);
                long mergeDecodeEndMs = Clock.monotonicMs();
                parseMs += mergeDecodeEndMs - mergeDecodeStartMs;
            }
        }

        /*
         * Hinted FINAL without a background decode: when no parsed spot matches the note,
         * run one more hinted decode over a full slot duration if enough time remains.
         */
        boolean backupDidRun = false;
        long backupContactTimeMs = -1L;
        long backupShownAtMs = -1L;

        // The backup runs only when no background decode was started, including the case where the
        // submit was rejected.
        if (stage == SlotKind.FINAL && !needsRetry && isLateWindow(request)) {
            final String note = request.note;
            boolean defaultMatchesNote = false;
            // A note that is only whitespace matches no spot, so the backup is still considered.
            if (!note.trim().isEmpty()) {
                for (Candidate sp : parsed.spots) {
                    if (sp == null) continue;
                    // Both the spot's note and its target are compared, null spots are skipped,
                    // and the first match ends the scan.
                    if (BelletoUtils.callsignsMatch(note, sp.note)
                            || BelletoUtils.callsignsMatch(note, sp.target)) {
                        defaultMatchesNote = true;
                        break;
                    }
                }
            }
            if (!defaultMatchesNote) {
                // These times are recorded whenever no spot matched, even when too little time
                // remains for the backup. In that case backupDidRun stays false.
                backupShownAtMs = ((ActivityBinding) runtime.source).nowMs();
                backupContactTimeMs = BelletoUtils.computeSlotEnd(receiveStartMs, offset, mode);
                // The backup needs at least one full slot duration before the slot end, and that
                // same duration becomes its work budget.
                if (BelletoUtils.computeSlotEnd(receiveStartMs, offset, mode) - backupShownAtMs
                        >= BelletoUtils.slotDuration(mode)) {
                    int startBandwidth = Math.max(200, maxAttempts - minAttempts);
                    int finalEndBandwidth = Math.min(3000, maxAttempts + minAttempts);
                    long decodeT0 = Clock.monotonicMs();

                    String rawHold = NativeDecoder.decodePcmConfigured(
                            audioSnap.pcm, audioSnap.timestamps, 48000, mode.nativeId, startBandwidth, finalEndBandwidth,
                            port.depth, false,
                            (int) BelletoUtils.slotDuration(mode), true, receiveStartMs,
                            request.attempts, request.sampleCount, request.label, request.detail, request.mode,
                            snapshot.config.values.clone());

                    long backupDecodeMs = Clock.monotonicMs() - decodeT0;
                    // decodeMs now includes the backup, but the FINAL average above was already
                    // updated from the main pass alone.
                    decodeMs += backupDecodeMs;

                    raw = mergeLines(raw, rawHold);
                    long backupDecodeTStart = Clock.monotonicMs();
                    parsed = Ft8Parser.parseSpots(receiveStartMs, mode, raw);
                    long backupDecodeTEnd = Clock.monotonicMs();
                    parseMs += backupDecodeTEnd - backupDecodeTStart;
                    backupDidRun = true;
                }
            } else {
                backupContactTimeMs = -1L;
                backupShownAtMs = -1L;
            }
        }

        // The background fields (completed, hinted, budget, time, status) come from DecodeTask's
        // Options, and are zero or null when nothing was collected. Diagnostics are taken from the
        // merged text.
        return new ClientContext(
                parsed,
                decodeMs,
                parseMs,
                backupDidRun,
                backupContactTimeMs,
                backupShownAtMs,
                false,
                0,
                -1L,
                retryWork != null && retryWork.completed,
                retryWork != null && retryWork.hinted,
                retryWork == null ? 0 : retryWork.maxWork,
                retryWork == null ? 0L : retryWork.decodeMs,
                extractDiagnostics(raw),
                retryWork == null ? null : retryWork.status);
    }

    /** Returns the queued task that ranks first, without removing it from the queue. */
    public final PrioritizedTask peekNextTask() {
        // Takes the smallest task by an int key, then a long key as tie-breaker. Returns null when
        // nothing passes the filter.
        return (PrioritizedTask) queuedExecutor.getQueue().stream()
                .filter(new FilterPredicate(6))
                .map(new ValueExtractor(29))
                .min(Comparator.comparingInt(new ValueExtractor2(6))
                        .thenComparingLong(new LongKeyFunction(1)))
                .orElse(null);
    }

    /**
     * Used for interruption and cancellation: not completed, no work, empty output, and outcome
     * code 3 holding the exception.
     */
    public static Options errorResult(Exception e) {
        return new Options(
                false, false, 0, 0L, "",
                new Outcome(3, e));
    }

    public static Options fromExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        // Errors other than LinkageError are rethrown on the decoding thread. A LinkageError, such
        // as UnsatisfiedLinkError from the native library, and any exception become outcome code 1
        // with the unwrapped cause.
        if (cause instanceof Error error && !(cause instanceof LinkageError)) throw error;
        return new Options(
                false, false, 0, 0L, "",
                new Outcome(1, cause));
    }

    /** Merges two pieces of text, preserving order and removing duplicate and empty lines. */
    public static String mergeLines(String a, String b) {
        LinkedHashSet<String> lines = new LinkedHashSet<>();
        // \R matches any line break, so \r\n and \n output merge alike. For example, a "A\nB" with
        // b "B\n\nC" gives "A\nB\nC": the repeated B keeps its first position and the blank line
        // is dropped. Null inputs count as empty, and two nulls give "".
        if (a != null) lines.addAll(Arrays.asList(a.split("\\R")));
        if (b != null) lines.addAll(Arrays.asList(b.split("\\R")));
        lines.remove("");
        return String.join("\n", lines);
    }

    public static String extractDiagnostics(String raw) {
        // Keeps only lines with one of the four decoder prefixes, in their original order, joined
        // by \n with no trailing newline. Null or empty input yields "".
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String line : raw.split("\\R")) {
            if (line.startsWith("# decoder")
                    || line.startsWith("# trace")
                    || line.startsWith("# affinity")
                    || line.startsWith("# message-error")) {
                if (out.length() > 0) out.append('\n');
                out.append(line);
            }
        }
        return out.toString();
    }
}
