package unnamed;

/**
 * The LoTW delivery summary shown in setup: whether delivery is on, for which station, why it is
 * off ("" when it was just switched off), and how many of the station's QSOs are pending, submitted
 * and awaiting LoTW, accepted by LoTW, confirmed, needing review after an uncertain attempt, or
 * blocked.
 */
public final class LotwUploadSummary {
    public final boolean enabled;
    public final String callsign;
    public final String offReason;
    public final int pending;
    public final int submitted;
    public final int accepted;
    public final int confirmed;
    public final int reviewNeeded;
    public final int reviewOther;

    public LotwUploadSummary(boolean enabled, String callsign, String offReason, int pending, int submitted,
            int accepted, int confirmed, int reviewNeeded, int reviewOther) {
        this.enabled = enabled;
        this.callsign = callsign == null ? "" : callsign;
        this.offReason = offReason == null ? "" : offReason;
        this.pending = pending;
        this.submitted = submitted;
        this.accepted = accepted;
        this.confirmed = confirmed;
        this.reviewNeeded = reviewNeeded;
        this.reviewOther = reviewOther;
    }
}
