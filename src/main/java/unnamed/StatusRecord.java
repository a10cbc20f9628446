package unnamed;

public final class StatusRecord {
    public String status;
    public long timestamp;
    /** When the station was last heard; recentEntries keeps stale or QRT stations heard in the last 5 minutes. */
    public long lastHeard;
    public String source;
    public String name;
    public String detail;
    public Object payload;

    /**
     * True only for the exact, case-sensitive "QRT" or "Stale"; a null status gives false.
     */
    public final boolean isStaleOrQrt() {
        return "QRT".equals(status) || "Stale".equals(status);
    }

    /** Only the exact "Stale": a QRT entry is not stale. */
    public final boolean isStale() {
        return "Stale".equals(status);
    }
}
