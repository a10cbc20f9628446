package unnamed;

/**
 * The station settings a session backup records: callsign, grid, transmit power in watts, the
 * antenna and rig as the operator named them, the location text, the park and free notes. Text
 * fields are never null.
 */
public final class SessionSettings {
    public final String callsign;
    public final String grid;
    public final double powerWatts;
    public final String antenna;
    public final String rig;
    public final String location;
    public final String park;
    public final String notes;

    public SessionSettings(String callsign, String grid, double powerWatts, String antenna, String rig,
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
}
