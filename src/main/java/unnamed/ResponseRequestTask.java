/*
 * Applies a decoded response on the UI side only if the decode still fits the current state, and
 * records timing for the outcome. run checks the captured sequence against the decoder queue's
 * cycle counter and the decision's window against a fresh snapshot from the QSO session, each
 * under that object's lock. A valid decode runs the response applier, while a stale one is
 * recorded as discarded. When the cycle matches but the window changed, diagnostics are refreshed
 * and a dispatch may follow.
 */
package unnamed;

public final class ResponseRequestTask implements Runnable {
    public final DecodeSession owner;
    public final long sequence;
    public final RxFrame filter;
    public final UiStateHolder rxWindow;
    public final RxApplyFlags options;
    public final ResponseExtra extra;
    public final FtMode responseRef;
    public final SlotKind responder;
    public final String callsign;
    public final DecodeJob stateUpdate;
    public final SpotWindow gate;
    public final RxDecision decodeRef;
    public final ReferenceCache timing;
    public final long startTime;
    public final long endTime;

    public ResponseRequestTask(DecodeSession owner, long sequence, RxDecision decodeRef, ReferenceCache timing, FtMode responseRef, SlotKind responder, long startTime, long endTime, String callsign, DecodeJob stateUpdate, SpotWindow gate, RxFrame filter, UiStateHolder rxWindow, RxApplyFlags options, ResponseExtra extra) {
        this.owner = owner;
        this.sequence = sequence;
        this.decodeRef = decodeRef;
        this.timing = timing;
        this.responseRef = responseRef;
        this.responder = responder;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callsign = callsign;
        this.stateUpdate = stateUpdate;
        this.gate = gate;
        this.filter = filter;
        this.rxWindow = rxWindow;
        this.options = options;
        this.extra = extra;
    }

    @Override
    public final void run() {
        DecodeSession owner = this.owner;
        long sequence = this.sequence;
        RxDecision decodeRef = this.decodeRef;
        ReferenceCache timing = this.timing;
        FtMode responseRef = this.responseRef;
        SlotKind responder = this.responder;
        long startTime = this.startTime;
        long endTime = this.endTime;
        String callsign = this.callsign;
        DecodeJob stateUpdate = this.stateUpdate;
        SpotWindow gate = this.gate;
        RxFrame filter = this.filter;
        UiStateHolder rxWindow = this.rxWindow;
        RxApplyFlags options = this.options;
        ResponseExtra extra = this.extra;
        boolean currentCycle;
        boolean stillValid;
        QsoQueueManager queue = (QsoQueueManager) owner.stateStore.decoder.first;
        synchronized (queue) {
            long cycle = queue.cycleCounter;
            // A sequence from any other cycle marks the decode stale.
            currentCycle = sequence == cycle;
        }
        if (currentCycle) {
            QsoSession qso = owner.qso;
            DecisionWindow window = decodeRef.window;
            synchronized (qso) {
                // A null window is never valid; otherwise the window must equal the snapshot the
                // session produces now for the same mode.
                stillValid = window != null && window.equals(qso.newSnapshotFor(window.mode));
            }
        } else stillValid = false;
        // The applier is built on both paths but is accepted only when the context is still valid.
        RxResponseApplier responseTask = new RxResponseApplier(owner, responseRef, responder, startTime, endTime, callsign, stateUpdate, gate, filter, rxWindow, decodeRef, options, extra);
        CompletionStage phase = CompletionStage.UI_RESPONSE_REQUESTS_COMPLETE;
        // startNanos is the timing's last access time and nanos is the time now;
        // elapsedMs(startNanos, nanos) is the wait before the UI work, and it is reported with
        // every record below.
        long startNanos = timing.lastAccessTime;
        ClockSupplier clock = (ClockSupplier) timing.snapshot;
        long nanos = ReceiveDecisionTiming.readLongOrDefault(clock);
        if (!stillValid) {
            ReceiveDecisionTiming state = (ReceiveDecisionTiming) timing.owner;
            if (state != null) {
                // A discarded context reports -1 as its work time because nothing ran.
                timing.handle(state.withCompletion(CompletionStage.UI_CONTEXT_DISCARDED, ReceiveDecisionTiming.elapsedMs(startNanos, nanos), -1L));
            }
        } else {
            // These one-element arrays are handed to the task callback. Afterwards,
            // phaseReached[0] decides whether the response-requests phase is recorded and
            // phaseNanos[0] ends its span.
            long[] phaseNanos = {-1L};
            boolean[] phaseReached = {false};
            try {
                responseTask.accept(new OperatorTaskRunnable(timing, phaseReached, phaseNanos, 22));
            } catch (Throwable failure) {
                long afterTask = ReceiveDecisionTiming.readLongOrDefault(clock);
                ReceiveDecisionTiming timing2 = (ReceiveDecisionTiming) timing.owner;
                // On failure, the phase record (if the phase was reached) is written before
                // UI_FAILED, and the original throwable is rethrown after both. timing.owner is
                // read afresh for each record, and a null owner skips that record.
                if (timing2 != null && phaseReached[0]) {
                    timing.handle(timing2.withCompletion(phase, ReceiveDecisionTiming.elapsedMs(startNanos, nanos), ReceiveDecisionTiming.elapsedMs(nanos, phaseNanos[0])));
                }
                ReceiveDecisionTiming timing3 = (ReceiveDecisionTiming) timing.owner;
                if (timing3 != null) {
                    timing.handle(timing3.withCompletion(CompletionStage.UI_FAILED, ReceiveDecisionTiming.elapsedMs(startNanos, nanos), ReceiveDecisionTiming.elapsedMs(nanos, afterTask)));
                }
                throw failure;
            }
            long afterTask2 = ReceiveDecisionTiming.readLongOrDefault(clock);
            ReceiveDecisionTiming timing4 = (ReceiveDecisionTiming) timing.owner;
            if (timing4 != null && phaseReached[0]) {
                timing.handle(timing4.withCompletion(phase, ReceiveDecisionTiming.elapsedMs(startNanos, nanos), ReceiveDecisionTiming.elapsedMs(nanos, phaseNanos[0])));
            }
            ReceiveDecisionTiming timing5 = (ReceiveDecisionTiming) timing.owner;
            if (timing5 != null) {
                timing.handle(timing5.withCompletion(CompletionStage.UI_COMPLETE, ReceiveDecisionTiming.elapsedMs(startNanos, nanos), ReceiveDecisionTiming.elapsedMs(nanos, afterTask2)));
            }
        }
        // stillValid is always false for another cycle, so only a changed window within the
        // current cycle leads here; another cycle ends after the discard record.
        if (currentCycle && !stillValid) {
            SignalStats stats = (SignalStats) rxWindow.stats;
            // The summary is kept only if a count is positive: counts of 0, 0 and 2 sum to 2 and
            // keep it, while all zeros store an empty string.
            owner.lastStage = stats.sampleCount + stats.retryCount + stats.errorCount > 0 ? stats.summary() : "";
            DecodeSession.runQuietly(new MainActivityTask(owner.diagnostics, 2));
            DecodeSession.runQuietly(new MainActivityTask(owner.diagnostics, 3));
            // The dispatch and diagnostics task 1 run only when the filter's policy and slot have
            // no AP candidate under the binding's AP mode.
            if (!DecodeSession.hasApPolicyCandidate(filter.policy, filter.slot, ((ActivityBinding) owner.diagnostics.activity.services.binding).apMode())) {
                DecodeSession.runQuietly(new DispatchTask(owner, responder, gate));
                DecodeSession.runQuietly(new MainActivityTask(owner.diagnostics, 1));
            }
        }
    }
}
