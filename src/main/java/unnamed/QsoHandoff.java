package unnamed;

/**
 * Hands a finished exchange over to the next one. The QSO state, bridge, transmit controller and
 * auto-sequencer are kept as the activity wired them; handledCall is the last call handed off, so
 * the same call is not handed off twice. One claim at a time: claim takes it, complete ends it.
 */
public final class QsoHandoff {
    public final Object qso;
    public final Object bridge;
    public final Object txController;
    public final Object sequencer;
    public String handledCall = "";
    private int claimedBy = -1;
    private String claimReason = "";

    public QsoHandoff(Object qso, Object bridge, Object txController, Object sequencer) {
        this.qso = qso;
        this.bridge = bridge;
        this.txController = txController;
        this.sequencer = sequencer;
    }

    /** True when the claim was taken now; false while another claim is open. */
    public synchronized boolean claim(int owner, String reason) {
        if (claimedBy >= 0) {
            return false;
        }
        claimedBy = owner;
        claimReason = reason == null ? "" : reason;
        return true;
    }

    /**
     * Ends the open claim for the given decode. Returns false when nothing was claimed or there is
     * no decode to complete.
     */
    public synchronized boolean complete(Candidate previous, String note) {
        if (claimedBy < 0) {
            return false;
        }
        claimedBy = -1;
        claimReason = note == null ? "" : note;
        return previous != null;
    }

    public synchronized boolean isClaimed() {
        return claimedBy >= 0;
    }

    public synchronized String lastReason() {
        return claimReason;
    }
}
