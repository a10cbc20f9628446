package unnamed;

/**
 * A station the operator chose to ignore, by callsign and scope, until a time; the session id ties an ignore to one activity session.
 */
public final class OperatorStationIgnore {
    public final String callsign;
    public final String scope;
    public final long untilMillis;
    public final String activitySessionId;

    public OperatorStationIgnore(String callsign, String scope, long untilMillis, String activitySessionId) {
        this.callsign = callsign;
        this.scope = scope;
        this.untilMillis = untilMillis;
        this.activitySessionId = activitySessionId;
    }
}
