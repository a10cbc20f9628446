/*
 * Holds one immutable station snapshot and compares two snapshots by all eight values, with a hash
 * built from the same values; because the constructor turns null text into empty strings, equals
 * can call String.equals on every text field directly.
 */
package unnamed;

/**
 * The station part of an operating snapshot, as it was when taken:
 * callsign, grid, power in watts, antenna, rig, location, park and notes.
 */
public final class SessionSnapshot {
    public final String callsign;
    public final String grid;
    public final double powerWatts;
    public final String antenna;
    public final String rig;
    public final String location;
    public final String park;
    public final String notes;

    /**
     * Null text becomes the empty string, which equals relies on; powerWatts is kept as given, NaN
     * included.
     */
    public SessionSnapshot(String callsign, String grid, double powerWatts, String antenna, String rig,
                           String location, String park, String notes) {
        this.callsign = callsign == null ? "" : callsign;
        this.grid = grid == null ? "" : grid;
        this.powerWatts = powerWatts;
        this.antenna = antenna == null ? "" : antenna;
        this.rig = rig == null ? "" : rig;
        this.location = location == null ? "" : location;
        this.park = park == null ? "" : park;
        this.notes = notes == null ? "" : notes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionSnapshot)) {
            return false;
        }
        SessionSnapshot that = (SessionSnapshot) other;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, the same way
        // the boxed Double in hashCode compares, so equal snapshots always hash alike.
        return Double.compare(powerWatts, that.powerWatts) == 0 && callsign.equals(that.callsign)
                && grid.equals(that.grid) && antenna.equals(that.antenna) && rig.equals(that.rig)
                && location.equals(that.location) && park.equals(that.park) && notes.equals(that.notes);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(callsign, grid, powerWatts, antenna, rig, location, park, notes);
    }
}
