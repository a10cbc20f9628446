package unnamed;

/**
 * One recent contact in a contact snapshot (ActivityLog.entries): its queue key (mode, band and
 * call), the call, mode and band, the time of its latest activity, the station as it stood then
 * and that station state as JSON for the QSO's saved history.
 */
public final class ContactEventResult {
    public final String key;
    public final String callsign;
    public final FtMode mode;
    public final Band band;
    public final long latestMillis;
    public final SpotSnapshot2 snapshot;
    public final String stateJson;

    public ContactEventResult(String key, String callsign, FtMode mode, Band band, long latestMillis,
            SpotSnapshot2 snapshot, String stateJson) {
        this.key = key;
        this.callsign = callsign;
        this.mode = mode;
        this.band = band;
        this.latestMillis = latestMillis;
        this.snapshot = snapshot;
        this.stateJson = stateJson;
    }
}
