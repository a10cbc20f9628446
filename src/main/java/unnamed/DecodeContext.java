package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The operating context a decoded window is applied in, shared through this object by the code
 * that reads and writes its fields; the receive path's attach (ReceivePathBuilder) fills it.
 */
public class DecodeContext {
    public Object frequencies;
    /**
     * The receive workflow the decodes are applied to: the station queue (the pipeline hub's QSO
     * queue) and the QSO session of the exchange in progress. The pipeline's builder fills both.
     */
    public QsoQueueManager queue;
    public QsoSession session;

    /**
     * Whether job was captured under the context that holds now: the station queue's generation
     * (a mode, band or cycle change raises it) and, where both are known, its mode and band.
     */
    public synchronized boolean isCurrent(DecodeJob job) {
        long current;
        synchronized (queue) {
            current = queue.generation;
        }
        return job.generation == current && queue.matchesBandMode(job.mode, job.band);
    }

    /** The post-TX recovery the job was captured with; a window not watched for it counts as clean. */
    public PostTxRecovery recoveryFor(DecodeJob job) {
        return job.recovery != null ? job.recovery : PostTxRecovery.NOT_TRACKED;
    }

    /**
     * Applies one decoded window to the receive workflow, as ReceiveHostAdapter reads the result:
     * first the DT health of the timed decodes, second the WorkflowUpdate, third unused, fourth
     * the spots the workflow saw. The station queue takes the filtered spots; a reply from the
     * station of the running QSO then goes to the QSO session, as an operator-accepted decode
     * does (UiUpdate), and advances it.
     */
    public synchronized ComponentHub applyDecodes(SpotWindow timed, SpotWindow filtered, SlotKind stage, String myCall,
            boolean autoSequence, double dtThreshold, long clock) {
        DtHealth health = dtHealth(timed.decodes, dtThreshold);
        StationTally tally = new StationTally();
        DecodeResult result = queue.processDecodes(filtered, myCall, false);
        tally.newCq = result.added;
        tally.refreshed = result.repeated;
        tally.replies = result.newReplies;
        tally.cqCandidates = result.cqCount;
        tally.cqReplies = result.replyCount;
        tally.stations = result.entryCount;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result.details).entrySet()) {
            tally.dispositions.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        boolean advanced = false;
        CqMessage reply;
        // The reply lookup and the apply share one hold of the session monitor, as in UiUpdate.
        synchronized (session) {
            reply = queue.findPriorityReply(filtered, myCall, autoSequence);
            // Any other window holds the running QSO's reply when its station sent a decode to
            // us: the station's queue entry is the reply then.
            if (reply == null && session.isActive() && myCall != null) {
                String partner = session.getCallSign();
                for (Candidate decode : filtered.spots) {
                    if (BelletoUtils.sameCall(partner, decode.note) && BelletoUtils.sameCall(myCall, decode.target)) {
                        reply = queue.getCallTarget(partner);
                        break;
                    }
                }
            }
            if (reply != null && session.isActive() && BelletoUtils.sameCall(session.getCallSign(), reply.callsign)) {
                advanced = session.applyReceived(filtered, reply);
            }
        }
        String blockReason;
        if (myCall == null || myCall.trim().isEmpty()) {
            blockReason = "no station callsign";
        } else if (!advanced && session.isActive()) {
            // Replies to our CQ wait while another exchange is under way.
            blockReason = "QSO in progress with " + session.targetCall();
        } else {
            blockReason = "";
        }
        boolean cqEligible = queue.isActiveFor(filtered);
        LogEntry2 opportunity = reply == null ? null
                : new LogEntry2(clock, reply.mode, reply.callsign, advanced ? "QSO advanced" : "reply");
        WorkflowUpdate update = new WorkflowUpdate(tally, blockReason, cqEligible, advanced, opportunity);
        return new ComponentHub(health, update, null, filtered);
    }

    /**
     * The DT figures of a decode pass, in seconds: the median, the 90th percentile of the absolute
     * offsets and how many exceed threshold in absolute value.
     */
    public static DtHealth dtHealth(List<Candidate> decodes, double threshold) {
        int count = decodes == null ? 0 : decodes.size();
        if (count == 0) {
            return new DtHealth(0, 0.0, 0.0, 0, threshold);
        }
        ArrayList<Double> offsets = new ArrayList<>(count);
        ArrayList<Double> magnitudes = new ArrayList<>(count);
        int warnings = 0;
        for (Candidate decode : decodes) {
            offsets.add(decode.dt);
            magnitudes.add(Math.abs(decode.dt));
            if (Math.abs(decode.dt) > threshold) {
                warnings++;
            }
        }
        Collections.sort(offsets);
        Collections.sort(magnitudes);
        double median = count % 2 == 1 ? offsets.get(count / 2)
                : (offsets.get(count / 2 - 1) + offsets.get(count / 2)) / 2.0;
        // Nearest rank: with 10 decodes the 90th percentile is the 9th smallest magnitude.
        double p90 = magnitudes.get(Math.max(0, (int) Math.ceil(0.9 * count) - 1));
        return new DtHealth(count, median, p90, warnings, threshold);
    }
}
