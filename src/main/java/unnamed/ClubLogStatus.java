package unnamed;

/**
 * Summary of ClubLog delivery for the saved station, rebuilt on each status refresh: whether
 * uploads are on, the receipts by state, the last delivery failure and the newest blocking reason.
 */
public final class ClubLogStatus {
    public final boolean enabled;
    public final boolean active;
    public final String callsign;
    public final String station;
    /** The station a manual retry uploads for (the retry button reads it so). */
    public final String target;
    public final String lastError;
    public final int pendingCount;
    public final int submittedCount;
    public final int verifiedCount;
    public final int blockedCount;
    /** Every receipt for the station, whatever its state. */
    public final int qsoCount;
    /** Receipts ClubLog has taken: submitted or verified. */
    public final int uploadedCount;
    /** Why the newest blocked receipt is held, "" when none is. */
    public final String blockedUntil;

    public ClubLogStatus(boolean enabled, String callsign, String lastError, int pending, int submitted,
            int verified, int blocked, String latestBlockedReason) {
        this.enabled = enabled;
        this.active = enabled;
        this.callsign = callsign;
        this.station = callsign;
        this.target = callsign;
        this.lastError = lastError;
        this.pendingCount = pending;
        this.submittedCount = submitted;
        this.verifiedCount = verified;
        this.blockedCount = blocked;
        this.qsoCount = pending + submitted + verified + blocked;
        this.uploadedCount = submitted + verified;
        this.blockedUntil = latestBlockedReason;
    }
}
