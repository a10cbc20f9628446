/*
 * Keeps the receive windows and decodes of recent cycles in memory and derives snapshots, lookups
 * and status text from them. The tracker's monitor guards decodes and version, and records is also
 * locked on its own while its item list is read or pruned. lastResult guards the latest window
 * validation, and timingModel and windowAnalyzer are each locked while they are read. snapshot
 * runs timing, pruning, appending, dedupe and decision building as one locked step. version is
 * incremented on every append and on any prune that removes something.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SpotTracker {
    /**
     * Kept receive windows; its item list is locked both through this tracker and on records
     * itself.
     */
    public final MessageLog records = new MessageLog(0);
    /**
     * Kept in insertion order and capped at 512 by addDecode, which drops from the front.
     */
    public final ArrayList<Candidate> decodes = new ArrayList<>();
    public final DecodeHistory timingModel = new DecodeHistory(0);
    public final ChannelScanner windowAnalyzer = new ChannelScanner();
    public final SessionAdapter sampleBuffer = new SessionAdapter(8);
    public final LogbookRepository decoder;
    /**
     * timestamp starts at -1 so that findPendingResult returns null until a FINAL validation is
     * stored.
     */
    public final CachedValue lastResult = new CachedValue();
    public long version;


    public SpotTracker(QsoQueueManager queue, QsoSession session) {
        lastResult.timestamp = -1L;
        decoder = new LogbookRepository(queue, session, sampleBuffer);
    }

    /**
     * The timing snapshot of a decoded window: the job's audio interval, the decoder's own times,
     * the wait in the decode queue and the time from decode to apply (-1 where unknown). Null when
     * the snapshot does not pass AudioInputStats.isValid.
     */
    public static AudioInputStats timingFor(DecodeJob job, ClientContext result, long queueDelayMs, long applyDelayMs) {
        return AudioInputStats.create(job, result, queueDelayMs, applyDelayMs);
    }


    public synchronized SpotWindowSnapshot snapshot(
            SpotWindow record,
            SpotWindow cleanRecord,
            SlotKind decodeStage,
            String fccMatchId,
            boolean complete,
            double operatorLatDeg,
            long currentMs
    ) {
        // The timing model sees the raw record first. Stale windows are then dropped before the
        // new one is appended, so the distance summary covers only the kept windows plus this one.
        timingModel.record(record);
        pruneOlderThan(currentMs);
        String id = records.append(record);
        SpotWindow deduped = records.dedupe(cleanRecord);
        version++;
        // copyRecords takes this object's monitor again, which is allowed because Java monitors
        // are reentrant.
        SignalStats metrics = AdifLotwUtils.summarizeDistances(copyRecords(), operatorLatDeg);
        DecodeDecision decision = decoder.buildDecision(deduped, decodeStage, fccMatchId, complete);
        QsoRecord qsoRecord = decoder.createContactRecord(deduped, fccMatchId);
        return new SpotWindowSnapshot(id, metrics, decision, qsoRecord, deduped);
    }


    public PostTxRecovery findPendingResult(long currentMs, long windowMs) {
        synchronized (lastResult) {
            PostTxRecovery result = (PostTxRecovery) lastResult.value;
            // A pending result, or a timestamp not above zero, counts as no result; the
            // constructor's -1 ends up here.
            if (result == null || result.pending || lastResult.timestamp <= 0L) {
                return null;
            }

            // A negative window counts as 0, and a clock behind the stored time counts as age 0;
            // for example, a result stored at 15000 with windowMs 30000 is returned up to
            // currentMs 45000.
            long maxAge = Math.max(0L, windowMs);
            return Math.max(0L, currentMs - lastResult.timestamp) <= maxAge ? (PostTxRecovery) lastResult.value : null;
        }
    }


    /**
     * The verdict on the receive window validated within windowMs of currentMs, as a quality
     * note: null when there is none, a trusted note when it validated, otherwise a blocking one
     * whose reason is the validation message.
     */
    public QualityNote assessWindow(long currentMs, long windowMs) {
        PostTxRecovery result = findPendingResult(currentMs, windowMs);
        if (result == null) {
            return null;
        }
        return result.ok ? new QualityNote(result.message, 0, false) : new QualityNote(result.message, 1, true);
    }

    public PostTxRecovery validateWindow(DecodeJob job) {
        synchronized (lastResult) {
            // Only FINAL jobs are checked and stored. Any other stage gets a failing result that
            // is returned but not kept, so an earlier FINAL verdict survives it.
            PostTxRecovery result = job.stage == SlotKind.FINAL
                    ? AdifParser.recoveryFor(job)
                    : new PostTxRecovery("receive window is not complete", false);

            if (job.stage == SlotKind.FINAL) {
                lastResult.value = result;
                // The window start is stored, not the wall clock, so findPendingResult measures
                // age from the start of the window.
                lastResult.timestamp = job.windowStart;
            }

            return result;
        }
    }


    public synchronized int recordCount() {
        // The tracker's lock is taken before the lock on records, the same order pruneOlderThan
        // uses.
        synchronized (records) {
            return records.items.size();
        }
    }


    public synchronized ArrayList<SpotWindow> copyRecords() {
        synchronized (records) {
            // Returning a copy lets callers iterate without holding either lock.
            return new ArrayList<>(records.items);
        }
    }


    /**
     * The latest decode of call that carries a grid, from the kept receive windows of band (of any
     * band when band is null); null when the call was not heard with a grid.
     */
    public Candidate findSpot(Band band, String call) {
        Candidate latest = null;
        for (SpotWindow window : copyRecords()) {
            if (band != null && window.band != band) {
                continue;
            }
            for (Candidate decode : window.decodes) {
                // Grids that are blank after trimming do not count; because the test is >=, a
                // timestamp tie goes to the decode met later in list order.
                if (decode != null && BelletoUtils.sameCallsign(call, decode.callsign)
                        && decode.grid != null && !decode.grid.trim().isEmpty()
                        && (latest == null || decode.timestamp >= latest.timestamp)) {
                    latest = decode;
                }
            }
        }
        return latest;
    }


    /**
     * The row of a heard call: its latest decode, the activity its latest CQ announced and its
     * queue score breakdown at now; null when the kept windows hold no decode of the call.
     */
    public SpotRow findSpotRow(long now, String call) {
        Candidate heard = null;
        Candidate cq = null;
        // copyRecords takes this object's lock; the queue is asked only after it is released.
        for (SpotWindow window : copyRecords()) {
            for (Candidate decode : window.decodes) {
                if (decode == null || !BelletoUtils.sameCallsign(call, decode.callsign)) {
                    continue;
                }
                if (heard == null || decode.timestamp >= heard.timestamp) {
                    heard = decode;
                }
                // The CQ search runs over the same decodes, so cq is the call's latest CQ, which
                // can be older than heard.
                if (decode.kind == CallType.CQ && (cq == null || decode.timestamp >= cq.timestamp)) {
                    cq = decode;
                }
            }
        }
        if (heard == null) {
            return null;
        }
        RadioQso entry = ((QsoQueueManager) decoder.first).findEntryByCall(call);
        // When the queue has no entry for the call, the breakdown is an empty string rather than
        // null.
        return new SpotRow(call, heard, cqActivity(cq, "POTA"), cqActivity(cq, "SOTA"),
                entry == null ? "" : BelletoUtils.buildScoreBreakdown(entry, now));
    }


    /** "CQ " plus program when the CQ's text calls for that program ("CQ POTA K1ABC FN42"), else "". */
    private static String cqActivity(Candidate cq, String program) {
        if (cq == null || cq.text == null) {
            return "";
        }
        // The match ignores case and extra spaces, so " cq  pota k1abc" matches POTA, but "CQ DX
        // POTA" does not, because only the second word is checked.
        String[] words = cq.text.trim().toUpperCase(Locale.US).split("\\s+");
        return words.length > 1 && words[0].equals("CQ") && words[1].equals(program) ? "CQ " + program : "";
    }


    public synchronized ArrayList<Candidate> copyDecodes() {
        return new ArrayList<>(decodes);
    }


    /**
     * The window start of the latest entry of the local TX history (decodes), or -1 when nothing
     * was transmitted; a CQ cycle that went on air leaves a larger value than it found.
     */
    public synchronized long lastTransmittedWindow() {
        long latest = -1L;
        for (Candidate entry : decodes) {
            if (entry != null && entry.timestamp > latest) {
                latest = entry.timestamp;
            }
        }
        return latest;
    }


    /**
     * Returns the entry evicted by the 512 cap, or null when nothing was evicted or when the
     * candidate falls outside the window and is not added. For example, with 512 kept, adding one
     * removes index 0 and returns it.
     */
    public synchronized Candidate addDecode(Candidate candidate, long currentMs) {
        pruneOlderThan(currentMs);
        if (!AdifParser.isWithinWindow(candidate.timestamp, currentMs)) {
            return null;
        }
        decodes.add(candidate);
        Candidate removed = null;
        while (decodes.size() > 512) {
            removed = decodes.remove(0);
        }
        // version rises on every successful add, even when nothing was evicted.
        version++;
        return removed;
    }


    public synchronized int pruneOlderThan(long currentMs) {
        int removed;
        synchronized (records) {
            int beforeRecords = records.items.size();
            // Windows and decodes share the same age test, AdifParser.isWithinWindow on their
            // timestamp, against the same currentMs.
            records.items.removeIf(record -> !AdifParser.isWithinWindow(((SpotWindow) record).timestamp, currentMs));
            removed = beforeRecords - records.items.size();
        }
        int beforeDecode = decodes.size();
        decodes.removeIf(candidate -> !AdifParser.isWithinWindow(candidate.timestamp, currentMs));
        removed += beforeDecode - decodes.size();
        // version changes only when something was actually removed.
        if (removed > 0) {
            version++;
        }
        return removed;
    }


    public boolean isAcceptable(DecodeJob job) {
        // The job's mode and band must match the queue first; a null job is rejected.
        if (job != null
                && ((QsoQueueManager) decoder.first).matchesBandMode(job.mode, job.band)) {
            long cycleId = job.cycleId;
            // A cycleId below 0 skips the cycle check; any other value must equal the queue's
            // current cycleCounter, which is read under the manager's lock.
            if (cycleId >= 0L) {
                QsoQueueManager manager = (QsoQueueManager) decoder.first;
                long activeCycleId;
                synchronized (manager) {
                    activeCycleId = manager.cycleCounter;
                }
                if (cycleId != activeCycleId) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    public String adaptiveTimingStatus(FtMode mode) {
        synchronized (timingModel) {
            ArrayDeque samples = (ArrayDeque) timingModel.samplesByMode.get(mode);
            // Milliseconds are shown as signed seconds, for example a 350 ms centre gives
            // center=+0.35s; a mode with no samples yet shows 0.
            return String.format(Locale.US, "adaptiveDT center=%+.2fs tolerance=%.2fs samples=%d",
                    timingModel.centerMs(mode) / 1000.0,
                    timingModel.toleranceMs(mode) / 1000.0,
                    samples == null ? 0 : samples.size());
        }
    }


    public SlotInfo buildSlotInfo(FtMode activeMode, int rxPeriodMs, OperatorId target) {
        synchronized (windowAnalyzer) {
            // A null target counts windows of both parities, ODD maps to ODD_TX, and any other
            // target maps to EVEN_TX.
            RxParityMode filter = target == null ? RxParityMode.BOTH : target == OperatorId.ODD ? RxParityMode.ODD_TX : RxParityMode.EVEN_TX;
            int totalWindows = windowAnalyzer.countWindows(filter);
            // When the mode differs from the analyzer's, the result has zero counts, no target and
            // the not-ready flag.
            if (activeMode == null || activeMode != windowAnalyzer.mode) {
                return new SlotInfo(activeMode, rxPeriodMs, 0, 0, 0.0, false, null, false);
            }
            if (!windowAnalyzer.hasEnoughWindows(filter)) {
                return new SlotInfo(activeMode, rxPeriodMs, totalWindows, 0, 0.0, false, target, false);
            }

            // The search runs from tolMs before rxPeriodMs to halfWidth + tolMs after it; for
            // example, FT4 at 5000 gives 4970 to 5120, and a non-FT4 mode at 13000 gives 12980 to
            // 13070.
            int halfWidth = activeMode == FtMode.FT4 ? 90 : 50;
            int tolMs = activeMode == FtMode.FT4 ? 30 : 20;
            OccupancySample entry = windowAnalyzer.computeStats(rxPeriodMs - tolMs, rxPeriodMs + halfWidth + tolMs, filter);
            return new SlotInfo(
                    activeMode,
                    rxPeriodMs,
                    totalWindows,
                    entry.busyCount,
                    entry.peak,
                    entry.isUsable(),
                    target,
                    true);
        }
    }


    public String describeProgress(FtMode activeMode, RxParityMode filter) {
        synchronized (windowAnalyzer) {
            int total = windowAnalyzer.countWindows(filter);

            // The checks run in order: wrong mode or no windows, then enough windows, then
            // per-parity counts when both parities are wanted and some window exists, and finally
            // the filtered count.
            if (activeMode != windowAnalyzer.mode || windowAnalyzer.windows.isEmpty()) {
                return "No complete RX windows for ".concat(activeMode.label);
            } else if (windowAnalyzer.hasEnoughWindows(filter)) {
                return "Ready: " + total + " " + filter.rxLabel + " windows analyzed";
            } else if (filter == RxParityMode.BOTH && windowAnalyzer.hasAnyWindow()) {
                return "Listening: even " + windowAnalyzer.countWindowsFor(OperatorId.EVEN)
                        + "/3, odd " + windowAnalyzer.countWindowsFor(OperatorId.ODD) + "/3 RX windows";
            } else {
                return "Listening: " + total + "/3 " + filter.rxLabel + " windows";
            }
        }
    }


    public String describeSamples(FtMode mode, int rxPeriodMs) {
        synchronized (windowAnalyzer) {
            // The recommendation always spans both parities, and it is made and described under
            // the same lock, so the windows cannot change between the two steps.
            List samples = windowAnalyzer.recommend(mode, rxPeriodMs, RxParityMode.BOTH);
            return windowAnalyzer.describe(mode, samples);
        }
    }


    public int analyzedWindowCount() {
        synchronized (windowAnalyzer) {
            // Counts every analyzed window, whatever its parity.
            return windowAnalyzer.windows.size();
        }
    }
}
