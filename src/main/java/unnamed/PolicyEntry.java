package unnamed;

/**
 * An ignore rule for one base callsign. type 1 ignores until expiresAt, 2 for the activation named
 * by scope, 3 permanently. count and timeoutMillis read the same values for the cache sweep: a
 * timed rule (count 1) whose timeout has passed is stale.
 */
public final class PolicyEntry {
    public final int type;
    public final long expiresAt;
    public final String callsign;
    public final String scope;
    public final int count;
    public final long timeoutMillis;

    public PolicyEntry(int type, long expiresAt, String callsign, String scope) {
        this.type = type;
        this.expiresAt = expiresAt;
        this.callsign = callsign == null ? "" : callsign;
        this.scope = scope == null ? "" : scope;
        this.count = type;
        // Only timed rules expire; the others never reach their timeout.
        this.timeoutMillis = type == 1 ? expiresAt : Long.MAX_VALUE;
    }
}
