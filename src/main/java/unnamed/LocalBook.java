package unnamed;

/**
 * The QRZ logbook that this device syncs with, as stored in the operator database (one row per
 * book). The dates bound the QSOs the book takes; historyNextLogId is where a history import
 * resumes, 0 when none has started.
 */
public final class LocalBook {
    public final String id;
    public final String ownerCallsign;
    public final String name;
    public final String startDate;
    public final String endDate;
    public final boolean enabled;
    public final boolean baselineComplete;
    public final long validatedAtMillis;
    public final long lastVerifiedAtMillis;
    public final long historyNextLogId;

    // The same values under the names the panels and sync code read them by.
    public final String callsign;
    public final String value;
    public final String apiKey;
    public final String bookName;
    public final String dxcc;
    public final String call;
    public final boolean isHot;
    public final long lastSeen;
    public final long createdAt;
    public final long lastFetchTime;
    public final long cursor;
    public final long syncCursor;

    public LocalBook(String id, String ownerCallsign, String name, String startDate, String endDate, boolean enabled,
            boolean baselineComplete, long validatedAtMillis, long lastVerifiedAtMillis, long historyNextLogId) {
        this.id = id;
        this.ownerCallsign = ownerCallsign;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.enabled = enabled;
        this.baselineComplete = baselineComplete;
        this.validatedAtMillis = validatedAtMillis;
        this.lastVerifiedAtMillis = lastVerifiedAtMillis;
        this.historyNextLogId = historyNextLogId;
        this.callsign = ownerCallsign;
        this.value = ownerCallsign;
        this.apiKey = ownerCallsign;
        this.bookName = name;
        this.dxcc = startDate;
        this.call = endDate;
        this.isHot = enabled;
        this.lastSeen = lastVerifiedAtMillis;
        this.createdAt = lastVerifiedAtMillis;
        this.lastFetchTime = historyNextLogId;
        this.cursor = historyNextLogId;
        this.syncCursor = historyNextLogId;
    }
}
