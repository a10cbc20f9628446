package unnamed;

public final class TimedCallsign {
    public final String callsign;
    public final int scope;
    public final long expiresAt;
    public final String activation;
    // The callsign, scope and expiry under the names the ignore list's readers use; scope 1 is
    // the timed kind that expires at timeoutMillis.
    public final String call;
    public final int count;
    public final long timeoutMillis;

    /**
     * Scope 0 is stored as 1 (timed) and negative times as 0. Only the base callsign is kept.
     */
    public TimedCallsign(int i, long j, String str, String str2) {
        this.callsign = BelletoUtils.pickBaseCallsign(str);
        this.scope = i == 0 ? 1 : i;
        this.expiresAt = Math.max(0L, j);
        this.activation = IgnoreMap.normalizeKey(str2);
        this.call = this.callsign;
        this.count = this.scope;
        this.timeoutMillis = this.expiresAt;
    }
}
