package unnamed;

public final class TimedCallsign {
    public final String callsign;
    public final int type;
    public final long timeMs;
    public final String detail;

    /**
     * Type 0 is stored as 1 and negative times as 0. Only the base callsign is kept.
     */
    public TimedCallsign(int i, long j, String str, String str2) {
        this.callsign = BelletoUtils.pickBaseCallsign(str);
        this.type = i == 0 ? 1 : i;
        this.timeMs = Math.max(0L, j);
        this.detail = IgnoreMap.normalize(str2);
    }
}
