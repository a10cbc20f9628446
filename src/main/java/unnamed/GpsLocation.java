package unnamed;

/**
 * The station position last taken from GPS, in decimal degrees, with where it came from (1 for a
 * stored GPS fix).
 */
public final class GpsLocation {
    public final double latitude;
    public final double longitude;
    public final int source;

    public GpsLocation(double latitude, double longitude, int source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.source = source;
    }
}
