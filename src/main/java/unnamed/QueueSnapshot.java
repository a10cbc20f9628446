/*
 * Builds a read-only view of the reply queue around the current QSO. First, under the session's
 * lock, it picks one auto-reply decision for the whole queue. Then it walks the active replies,
 * excluding the current callsign, and gives each a tier and a status. Each entry also gets a
 * reason it sits ahead of the next one. Last, it lists recent CQ callers, collected under the
 * manager's lock. The constructor copies both lists into unmodifiable lists, so later changes to
 * the caller's lists do not show through.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueueSnapshot {
    public final String callsign;
    public final long sequence;
    public final List<QueueEntry> queue;
    public final List<QueueActivity> activity;
    public final boolean canTransmit;
    public final long timeMillis;

    public QueueSnapshot(String callsign, long sequence, boolean canTransmit,
                         ArrayList<QueueEntry> queue, ArrayList<QueueActivity> activity,
                         long timeMillis) {
        this.timeMillis = timeMillis;
        ArrayList<QueueActivity> boundedActivity = new ArrayList<>(activity.size());
        for (QueueActivity entry : activity) boundedActivity.add(entry);
        this.activity = Collections.unmodifiableList(boundedActivity);
        this.callsign = callsign;
        this.sequence = sequence;
        this.canTransmit = canTransmit;
        this.queue = Collections.unmodifiableList(new ArrayList<>(queue));
    }

    public static QueueSnapshot create(QsoQueueManager manager, QsoSession current) {
        ArrayList<QueueEntry> queue = new ArrayList<>();
        String callsign = current.getCallSign();
        // A single now is used for staleness, scores, ages and descriptions, so every entry is
        // judged at the same instant.
        final long now = manager.effectiveNow();
        AutoReplyDecision decision;
        // The checks run in priority order: stopped, then not at RR73, closeout, pending courtesy
        // text, and an operator-selected message. Only when none applies is eligibility checked.
        // Holding the session lock keeps these fields consistent with each other.
        synchronized (current) {
            if (current.stopped) {
                decision = new AutoReplyDecision(AutoReplyState.MANUAL_73, "", Collections.emptyMap());
            } else if (current.qsoState.state != QsoState.READY_TO_SEND_RR73) {
                decision = new AutoReplyDecision(AutoReplyState.NOT_RR73, "", Collections.emptyMap());
            } else if (current.closeout) {
                decision = new AutoReplyDecision(AutoReplyState.ACTIVE_RETRY, "", Collections.emptyMap());
            } else if (!current.courtesyText.isEmpty()) {
                decision = new AutoReplyDecision(AutoReplyState.PENDING_COURTESY, "", Collections.emptyMap());
            } else if (!current.qsoState.selectedMessage.isEmpty()) {
                decision = new AutoReplyDecision(AutoReplyState.OPERATOR_MESSAGE, "", Collections.emptyMap());
            } else {
                QsoSession3 state = current.qsoState;
                // The ready text is "their mine RR73", taken from the current exchange.
                String ready = state.theirCall + ' ' + state.myCall + " RR73";
                KeyedMap eligibility = current.hostContext.checkEligibility(
                        ready, state.theirCall, state.listenBand);
                decision = new AutoReplyDecision(AutoReplyState.READY, eligibility.key(), eligibility.attributes());
            }
        }
        ArrayList<RadioQso> visible = new ArrayList<>();
        // The callsign of the QSO in progress is left out, so it never appears as its own
        // follower.
        for (RadioQso candidate : manager.getActiveReplies()) {
            if (!BelletoUtils.callsignsMatch(candidate.callsign, callsign)) visible.add(candidate);
        }
        for (int i = 0; i < visible.size(); i++) {
            RadioQso candidate = visible.get(i);
            // Tier 3 means a report is held, tier 2 means the record is stale, and tier 1 is
            // everything else.
            int tier = candidate.hasReport ? 3 : OperatorUtils.isStaleRecord(candidate, now) ? 2 : 1;
            // The reason compares each entry only with the one right after it, in the order
            // getActiveReplies returned. The checks go in turn: report, staleness, reserved frame
            // kind, score, first reply time, and finally callsign order. The last entry gets an
            // empty reason.
            RadioQso next = i + 1 < visible.size() ? visible.get(i + 1) : null;
            String position;
            if (next == null) position = "";
            else if (candidate.hasReport != next.hasReport) position = "not worked yet";
            else if (OperatorUtils.isStaleRecord(candidate, now) != OperatorUtils.isStaleRecord(next, now)) position = "heard recently";
            // An AP or unknown decode (FrameKind.reserved) is the less confident one.
            else if (candidate.messageType.reserved != next.messageType.reserved) position = "higher decode confidence";
            else {
                int left = BelletoUtils.getScore(candidate, now);
                int right = BelletoUtils.getScore(next, now);
                if (left != right) position = RadioUtil.concatWithInts(left, right, "higher score ", " vs ");
                else if (BelletoUtils.getEffectiveTime(candidate, true) != BelletoUtils.getEffectiveTime(next, true)) position = "earlier first reply";
                else position = "same score; callsign order";
            }
            String positionReason = next == null ? "" : "Ahead of " + next.callsign + ": " + position;
            FlaggedName reply;
            // Tiers 3 and 2 get fixed texts whatever the decision is. Only tier 1 depends on the
            // decision state.
            if (tier == 3) {
                reply = new FlaggedName("Already worked; final reply only", false);
            } else if (tier == 2) {
                reply = new FlaggedName("Not heard recently", false);
            } else {
                // This switch uses ordinals, so the case numbers follow AutoReplyState's
                // declaration order, and reordering that enum changes which text each state gets.
                // In case 0, a COMPOUND reason gives an empty flagged reply, and a missing reason
                // gives the not-eligible text.
                switch (decision.state.ordinal()) {
                    case 0 -> {
                        CandidateReason rejected = decision.reasons.get(candidate.callsign);
                        if (rejected == CandidateReason.COMPOUND) reply = new FlaggedName("", true);
                        else reply = new FlaggedName(rejected == null
                                ? "Not eligible for automatic queue answering"
                                : FoxDecisionFormatter.describeReason(rejected), false);
                    }
                    case 1 -> reply = new FlaggedName(
                            "Fox handoff unavailable", false);
                    case 2 -> reply = new FlaggedName(
                            "Manual 73 selected", false);
                    case 3 -> reply = new FlaggedName(
                            "Current QSO has not reached RR73", false);
                    case 4 -> reply = new FlaggedName(
                            "Completed-contact closeout retry", false);
                    case 5 -> reply = new FlaggedName("Pending courtesy closeout", false);
                    case 6 -> reply = new FlaggedName("Operator-selected message", false);
                    default -> throw new IncompatibleClassChangeError();
                }
            }
            // decision.text is an empty string except in the READY case, where it is the
            // eligibility key.
            boolean selectedReply = candidate.callsign.equals(decision.text);
            // Status precedence: Final only, then Standby, Next Fox, Fox candidate, Ordinary
            // needed (READY only), and otherwise Waiting.
            String status = tier == 3 ? "Final only" : tier == 2 ? "Standby"
                    : selectedReply ? "Next Fox" : reply.flag ? "Fox candidate"
                    : decision.state == AutoReplyState.READY ? "Ordinary needed" : "Waiting";
            // The age is in whole seconds and never negative; 10,500 ms since the effective time
            // gives 10.
            queue.add(new QueueEntry(candidate.callsign, candidate.lastText, tier,
                    Math.max(0L, now - BelletoUtils.getEffectiveTime(candidate, true)) / 1000L,
                    BelletoUtils.getScore(candidate, now), position,
                    BelletoUtils.buildScoreBreakdown(candidate, now), positionReason,
                    reply.flag, reply.flag, status, selectedReply));
        }
        ArrayList<QueueActivity> activity = new ArrayList<>();
        ArrayList<RadioQso> recent;
        // Recent callers are collected at the wall-clock time, but described using now from
        // effectiveNow.
        synchronized (manager) {
            recent = manager.collectCandidates(manager.cqCalls, Clock.wallClock.getAsLong());
        }
        for (RadioQso candidate : recent) {
            activity.add(new QueueActivity(candidate.callsign, candidate.lastCallText,
                    manager.describeCandidate(candidate, now)));
        }
        // canTransmit is true only when the session is active, not stopped and not in closeout.
        return new QueueSnapshot(callsign, current.getSequence(),
                current.isActive() && !current.isStopped() && !current.isCloseout(), queue,
                activity, now);
    }
}
