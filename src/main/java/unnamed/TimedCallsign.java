package unnamed;

public final class TimedCallsign {
    public final String callsign;
    public final int scope;
    public final long expiresAt;
    public final String activation;

    /**
     * Scope 0 is stored as 1 (timed) and negative times as 0. Only the base callsign is kept.
     */
    public TimedCallsign(int i, long j, String str, String str2) {
        this.callsign = BelletoUtils.pickBaseCallsign(str);
        this.scope = i == 0 ? 1 : i;
        this.expiresAt = Math.max(0L, j);
        this.activation = IgnoreMap.normalizeKey(str2);
    }
}
