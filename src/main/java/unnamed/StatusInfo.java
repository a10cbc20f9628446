package unnamed;

/**
 * The status row of one queued station: its call, its last grid, its distance (km) and bearing
 * (degrees) from the station when both positions are known (NaN otherwise), when it was last
 * heard, its queue score and why it sits where it does in the queue.
 */
public final class StatusInfo {
    public final String callsign;
    public final String location;
    public final double distance;
    public final double bearing;
    public final long lastHeard;
    public final int score;
    public final String explanation;

    public StatusInfo(String callsign, String location, double distance, double bearing, long lastHeard,
            int score, String explanation) {
        this.callsign = callsign;
        this.location = location == null ? "" : location;
        this.distance = distance;
        this.bearing = bearing;
        this.lastHeard = lastHeard;
        this.score = score;
        this.explanation = explanation == null ? "" : explanation;
    }
}
