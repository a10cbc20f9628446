package unnamed;

/**
 * No equals or hashCode, so keys compare by identity.
 */
public final class CacheEntryKey {

    public final String path;

    public final long timestamp;

    public final String name;

    // The same values under the names the ClubLog review list reads them by: the QSO's call (or
    // summary) and the status reason.
    public final String callsign;

    public final String reason;

    public CacheEntryKey(long timestamp, String name, String path) {
        this.name = name;
        this.timestamp = timestamp;
        this.path = path;
        this.callsign = name;
        this.reason = path;
    }
}
