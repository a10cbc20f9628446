package unnamed;

/**
 * A suspended QSO that the operator may resume: the station, when it was last heard, and the
 * session label and transmission id that identify the suspended exchange.
 */
public final class ResumeState {
    public final long lastQsoMs;
    public final String callsign;
    /** Operating-session id the suspended transmission belongs to. */
    public final String label;
    /** Id of the suspended transmission. */
    public final String id;

    public ResumeState(long lastQsoMs, String callsign, String label, String id) {
        this.lastQsoMs = lastQsoMs;
        this.callsign = callsign;
        this.label = label;
        this.id = id;
    }

    public long lastQsoMs() {
        return lastQsoMs;
    }

    public String callsign() {
        return callsign;
    }
}
