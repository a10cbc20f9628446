/*
 * Orders StationRecord candidates for the CQ and reply queues and builds a short reason label for
 * each. The compare methods are comparator-style: a negative result puts the left record first.
 * They apply fixed gates in order (directed, deprioritized, duplicate, worked, standby, suspect,
 * exchange progress) before falling back to a weighted score, then to arrival time and callsign.
 * The score adds penalties and bonuses, a queue-progress term, a capped age bonus and a clamped
 * SNR term.
 */
package app.belleto.app;

final class QueuePriority {
    /**
     * Age and wait times are counted in whole minutes.
     */
    private static final long AGE_STEP_MILLIS = 60_000L;

    private QueuePriority() {}

    static int compareCq(
            StationRecord left,
            StationRecord right,
            long nowMillis) {
        return compare(left, right, nowMillis, false);
    }

    static int compareCq(
            StationRecord left,
            StationRecord right,
            long nowMillis,
            HunterActivityPriority priority) {
        // A null priority is replaced with an empty one, so the activity calls below always have a
        // target.
        HunterActivityPriority activity =
                priority == null ? HunterActivityPriority.empty() : priority;
        // Arguments are swapped so records directed to me sort first; a null record counts as not
        // directed.
        int directed = Boolean.compare(
                right != null && right.isDirectedToMe(),
                left != null && left.isDirectedToMe());
        if (directed != 0) {
            return directed;
        }
        // Boolean.compare puts false before true, so records the activity priority deprioritizes
        // move behind the others; the duplicate check below works the same way.
        int humanQuiet = Boolean.compare(
                activity.isDeprioritized(left, nowMillis),
                activity.isDeprioritized(right, nowMillis));
        if (humanQuiet != 0) {
            return humanQuiet;
        }
        // These duplicate flags, not workedToday, feed the score's worked penalty in this
        // overload.
        boolean leftDuplicate = activity.isDuplicate(left, nowMillis);
        boolean rightDuplicate = activity.isDuplicate(right, nowMillis);
        int recentDuplicate = Boolean.compare(leftDuplicate, rightDuplicate);
        if (recentDuplicate != 0) {
            return recentDuplicate;
        }
        int leftScore = score(left, nowMillis, false, leftDuplicate);
        int rightScore = score(right, nowMillis, false, rightDuplicate);
        int score = Integer.compare(rightScore, leftScore);
        if (score != 0) {
            return score;
        }
        // Newer arrivals go first for CQ, with lastHeardMillis standing in when no queue time is
        // set.
        int newerFirst = Long.compare(arrival(right, false), arrival(left, false));
        if (newerFirst != 0) {
            return newerFirst;
        }
        return left.callsign.compareTo(right.callsign);
    }

    static int compareReply(
            StationRecord left,
            StationRecord right,
            long nowMillis) {
        return compare(left, right, nowMillis, true);
    }

    static int score(StationRecord record, long nowMillis, boolean replyQueue) {
        // The public score treats workedToday as the worked flag.
        return score(record, nowMillis, replyQueue, record != null && record.workedToday);
    }

    private static int score(
            StationRecord record,
            long nowMillis,
            boolean replyQueue,
            boolean workedForQueue) {
        if (record == null) {
            // A null record scores lowest of all.
            return Integer.MIN_VALUE;
        }
        int score = 0;
        // Example CQ score: not worked, not suspect, directed (+1200), not an activity candidate,
        // stateLabel "2/6…" (+300), queued 5 minutes ago (5*35 = +175), SNR -12 (-12+30 = +18),
        // for a total of 1693.
        if (workedForQueue) score -= 10_000;
        if (record.lastDecodeMethod.suspect) score -= 2_000;
        if (replyQueue || record.isDirectedToMe()) score += 1_200;
        if (!workedForQueue && record.isActivityCandidate(nowMillis)) score += 500;
        score += replyQueue ? replyProgress(record) : cqProgress(record);
        long arrival = replyQueue
                ? record.replyQueuedAtMillis
                : record.cqQueuedAtMillis;
        // Falls back to the last-heard time when the queue time was never set.
        if (arrival <= 0L) arrival = record.lastHeardMillis;
        // Negative elapsed time clamps to zero, and the bonus caps at 700, which is reached at 20
        // minutes.
        long ageMinutes = Math.max(0L, nowMillis - arrival) / AGE_STEP_MILLIS;
        score += (int) Math.min(700L, ageMinutes * 35L);
        // SNR is clamped to -30..10 and shifted, so this term adds 0 to 40.
        score += (int) Math.max(-30.0, Math.min(10.0, record.lastSnr)) + 30;
        return score;
    }

    static String reason(
            StationRecord record,
            long nowMillis,
            boolean replyQueue) {
        if (record == null) return "";
        // Checks run in priority order and the first match decides the label.
        if (replyQueue && record.isReplyStandby(nowMillis)) return "Standby";
        if (record.lastDecodeMethod.suspect) return "Review";
        if (record.isDirectedToMe()) return "Called you";
        if (record.workedToday) {
            return replyQueue && record.lastMessageType == FtxMessageType.R_SIGNAL_REPORT
                    ? "Closeout"
                    : "Worked";
        }
        if (record.isSotaCandidate(nowMillis)) return "SOTA";
        if (record.isPotaCandidate(nowMillis)) return "POTA";
        if (replyQueue && record.lastMessageType == FtxMessageType.R_SIGNAL_REPORT) {
            return "Closeout";
        }
        long arrival = replyQueue
                ? record.replyQueuedAtMillis
                : record.cqQueuedAtMillis;
        // Unlike score, waiting uses only the queue time, with no last-heard fallback. Example:
        // queued 150_000 ms ago gives 2 minutes, so the label is "Wait 2m".
        long waitMinutes = arrival > 0L
                ? Math.max(0L, nowMillis - arrival) / AGE_STEP_MILLIS
                : 0L;
        if (waitMinutes >= 2L) return "Wait " + waitMinutes + "m";
        return replyQueue || record.isDirectedToMe()
                ? "Reply"
                : (record.workedBefore ? "Prior QSO" : "New CQ");
    }

    private static int compare(
            StationRecord left,
            StationRecord right,
            long nowMillis,
            boolean replyQueue) {
        // Boolean.compare(true, false) is positive, so stations worked today sort after the rest
        // in both queues.
        int workedToday = Boolean.compare(left.workedToday, right.workedToday);
        if (workedToday != 0) {
            return workedToday;
        }
        // Reply-queue gates: standby records go later, then suspect decodes. Progress is compared
        // only when both records share activity-candidate status; otherwise the score decides,
        // which includes the +500 candidate bonus.
        if (replyQueue) {
            int standby = Boolean.compare(
                    left.isReplyStandby(nowMillis),
                    right.isReplyStandby(nowMillis));
            if (standby != 0) {
                return standby;
            }
            int suspicion = Boolean.compare(
                    left.lastDecodeMethod.suspect,
                    right.lastDecodeMethod.suspect);
            if (suspicion != 0) {
                return suspicion;
            }
            boolean leftSotaPota = left.isActivityCandidate(nowMillis);
            boolean rightSotaPota = right.isActivityCandidate(nowMillis);
            if (leftSotaPota == rightSotaPota) {
                int progress = Integer.compare(replyProgress(right), replyProgress(left));
                if (progress != 0) {
                    return progress;
                }
            }
        }
        int score = Integer.compare(
                score(right, nowMillis, replyQueue),
                score(left, nowMillis, replyQueue));
        if (score != 0) {
            return score;
        }
        long leftArrival = arrival(left, replyQueue);
        long rightArrival = arrival(right, replyQueue);
        // The reply queue serves the oldest arrival first, and the CQ queue the newest first.
        int arrivalOrder = replyQueue
                ? Long.compare(leftArrival, rightArrival)
                : Long.compare(rightArrival, leftArrival);
        if (arrivalOrder != 0) {
            return arrivalOrder;
        }
        return left.callsign.compareTo(right.callsign);
    }

    private static long arrival(StationRecord record, boolean replyQueue) {
        long arrival = replyQueue
                ? record.replyQueuedAtMillis
                : record.cqQueuedAtMillis;
        return arrival > 0L ? arrival : record.lastHeardMillis;
    }

    /**
     * A later stage of the received exchange ranks higher; a null or unlisted type adds nothing.
     */
    private static int replyProgress(StationRecord record) {
        if (record.lastMessageType == null) return 0;
        switch (record.lastMessageType) {
            case R_SIGNAL_REPORT:
                return 500;
            case SIGNAL_REPORT:
                return 400;
            case DIRECTED_GRID:
                return 300;
            case RRR:
                return 200;
            case RR73:
            case SEVENTY_THREE:
                return 100;
            default:
                return 0;
        }
    }

    private static int cqProgress(StationRecord record) {
        // Bonuses come from the stateLabel prefix, with "2/6" ranked above "1/6" and above "3/6"
        // and "4/6"; a null label adds nothing.
        if (record.stateLabel == null) return 0;
        if (record.stateLabel.startsWith("2/6")) return 300;
        if (record.stateLabel.startsWith("1/6")) return 250;
        if (record.stateLabel.startsWith("3/6")
                || record.stateLabel.startsWith("4/6")) return 200;
        return 0;
    }
}
