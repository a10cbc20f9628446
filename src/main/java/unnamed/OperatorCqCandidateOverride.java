package unnamed;

/**
 * A CQ candidate the operator overrode in one session, until a time.
 */
public final class OperatorCqCandidateOverride {
    public final String id;
    public final String sessionId;
    public final String callsign;
    public final long untilMillis;

    public OperatorCqCandidateOverride(String id, String sessionId, String callsign, long untilMillis) {
        this.id = id;
        this.sessionId = sessionId;
        this.callsign = callsign;
        this.untilMillis = untilMillis;
    }
}
