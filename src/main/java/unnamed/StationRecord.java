package unnamed;

/**
 * Plain mutable holder; every field starts null until set.
 */
public final class StationRecord {
    public String name;
    public GeoPoint location;
    public MatchConfidence details;
}
