package unnamed;

/**
 * Spot state of one activation reference, as a stored row: the session, program and reference
 * with the spotting flags, the last good spot and a QRT still to send. (A spot list's cache entry
 * is a StatusRecord.)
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
}
