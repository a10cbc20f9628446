package unnamed;

/**
 * The UI side of one decoded window, posted by ReceiveHostAdapter.decodeWindow. As
 * ResponseRequestTask does for a response, it applies only while the decode cycle it was made in
 * is still current (the QSO queue's generation); a window from an older cycle is dropped. Either
 * way the decision timing is delivered with its UI phase.
 */
public final class WindowPublishTask implements Runnable {
    public final RadioDecodeEngine engine;
    public final long generation;
    public final WorkflowUpdate update;
    public final ReportDelivery delivery;
    public final FtMode mode;
    public final SlotKind stage;
    public final long windowStart;
    public final long nextPtt;
    public final String myCall;
    public final DecodeJob job;
    public final SpotWindow decoded;
    public final RxDecodeOutcome outcome;
    public final ComponentHub applied;
    public final StatusFlags flags;
    public final StationTally tally;
    /** When the task was built, on the decode thread: the UI wait is counted from here. */
    public final long postedAt;

    public WindowPublishTask(RadioDecodeEngine engine, long generation, WorkflowUpdate update, ReportDelivery delivery,
                             FtMode mode, SlotKind stage, long windowStart, long nextPtt, String myCall, DecodeJob job,
                             SpotWindow decoded, RxDecodeOutcome outcome, ComponentHub applied, StatusFlags flags,
                             StationTally tally) {
        this.engine = engine;
        this.generation = generation;
        this.update = update;
        this.delivery = delivery;
        this.mode = mode;
        this.stage = stage;
        this.windowStart = windowStart;
        this.nextPtt = nextPtt;
        this.myCall = myCall;
        this.job = job;
        this.decoded = decoded;
        this.outcome = outcome;
        this.applied = applied;
        this.flags = flags;
        this.tally = tally;
        this.postedAt = Clock.nowMillis();
    }

    @Override
    public void run() {
        ReceiveHostAdapter host = engine.host;
        long startedAt = Clock.nowMillis();
        QsoQueueManager queue = host.activity.queue;
        boolean current;
        synchronized (queue) {
            current = queue.generation == generation;
        }
        if (!current) {
            host.log("RX window not shown: mode=" + mode.label + " window=" + DateFormatters.formatShort(windowStart)
                    + " reason='decode cycle changed'");
            deliver(CompletionStage.UI_CONTEXT_DISCARDED, startedAt, -1L);
            return;
        }
        try {
            host.publishWatchAlerts(decoded);
            ActivityBinding binding = (ActivityBinding) host.activity.session.host;
            binding.bridge.refreshDecodes();
            // New CQs, replies or an automatic reply change the candidate lists; a workflow advance
            // changes the QSO view and the queued message.
            if (flags.armed || tally.newCq > 0 || tally.replies > 0) {
                ((RuntimeServiceHub) host.activity.components.hub).refreshCandidates();
            }
            // An automatic reply answers the first station of the window that called us, through
            // the QSO queue's caller scan (as a tapped caller does).
            for (int i = 0; flags.armed && i < decoded.spots.size(); i++) {
                Candidate decode = decoded.spots.get(i);
                if (BelletoUtils.sameCall(myCall, decode.target)) {
                    host.activity.queuePanel.callNextInQueue(queue.getCallTarget(decode.note), decode.note);
                    break;
                }
            }
            if (flags.transmitting) {
                ((ClockHost) host.activity.controllers.clockHost).queueNextMessage();
                host.refreshSession();
            }
            if (flags.transmitting || flags.armed) {
                host.refreshTransmit();
            }
            if (!update.blockReason.isEmpty() && flags.receiving) {
                host.log("RX automatic replies held: " + update.blockReason);
            }
            // The decode list shown, the clock displays and status line redrawn, and the hunter's
            // per-window step bound to its view, as ResponseRequestTask does.
            DecodeSession.runQuietly(new MainActivityTask(host.activity, 2));
            DecodeSession.runQuietly(new MainActivityTask(host.activity, 3));
            DecodeSession.runQuietly(new MainActivityTask(host.activity, 1));
        } catch (RuntimeException | LinkageError failure) {
            deliver(CompletionStage.UI_FAILED, startedAt, Clock.nowMillis());
            throw failure;
        }
        deliver(CompletionStage.UI_COMPLETE, startedAt, Clock.nowMillis());
    }

    // The UI wait runs from posting to the start of run(), the apply from there to appliedAt (-1
    // when nothing was applied).
    private void deliver(CompletionStage phase, long startedAt, long appliedAt) {
        ReceiveDecisionTiming report = delivery.report;
        if (report == null) {
            return;
        }
        long applyMs = appliedAt < 0L ? -1L : ReceiveDecisionTiming.elapsedMs(startedAt, appliedAt);
        delivery.deliver(report.withCompletion(phase, ReceiveDecisionTiming.elapsedMs(postedAt, startedAt), applyMs));
    }
}
