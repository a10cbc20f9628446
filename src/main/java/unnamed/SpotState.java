package unnamed;

/**
 * Spot state of one activation reference. As a stored row it holds the session, program and
 * reference with the spotting flags, the last good spot and a QRT still to send; as a cache
 * entry of the spot list it holds the visible status of a spotted station and when it changed.
 */
public final class SpotState {
    public String activitySessionId;
    public String programId;
    public String reference;
    public boolean enabled;
    public boolean onAir;
    public long lastSuccessMillis;
    public String lastSignature;
    public String pendingQrtCallsign;
    public long pendingQrtFrequencyHz;
    public String pendingQrtMode;

    // Cache entry: "New", "Live", "Updated", "QRT" or "Stale".
    public String status;
    public long changedAt;
    public String callsign;
    public String previousCallsign;
    public String signature;
    public Object record;

    public SpotState() {
    }

    public SpotState(String activitySessionId, String programId, String reference, boolean enabled,
                     boolean onAir, long lastSuccessMillis, String lastSignature,
                     String pendingQrtCallsign, long pendingQrtFrequencyHz, String pendingQrtMode) {
        this.activitySessionId = activitySessionId;
        this.programId = programId;
        this.reference = reference;
        this.enabled = enabled;
        this.onAir = onAir;
        this.lastSuccessMillis = lastSuccessMillis;
        this.lastSignature = lastSignature;
        this.pendingQrtCallsign = pendingQrtCallsign;
        this.pendingQrtFrequencyHz = pendingQrtFrequencyHz;
        this.pendingQrtMode = pendingQrtMode;
    }

    public boolean isStale() {
        return "Stale".equals(status);
    }
}
