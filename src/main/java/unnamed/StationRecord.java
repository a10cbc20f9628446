package unnamed;

/**
 * Plain mutable holder; every field starts null (or zero) until set. One record is one exchange
 * heard or made with a station: who started it (origin), in which mode, when it began
 * (timestamp) and when the station was last heard, with the station's summary for the list.
 */
public final class StationRecord {
    public String name;
    public GeoPoint location;
    public MatchConfidence details;
    public String callsign;
    public FtMode mode;
    public CallDirection origin;
    public String savedKey;
    public long timestamp;
    public long lastHeard;
    public StationSummary summary;

    /** True when the record was made in the given mode; a record without a mode matches none. */
    public boolean matchesMode(FtMode other) {
        return mode != null && mode == other;
    }
}
