/*
 * Holds a latitude and longitude pair. isValid accepts it only when both values are finite,
 * latitude lies within -90..90 and longitude within -180..180, with the bounds included.
 */
package unnamed;

public final class LatLon {
    public final double latitude;
    public final double longitude;

    public LatLon(double d, double d2) {
        this.latitude = d;
        this.longitude = d2;
    }

    public final boolean isValid() {
        double d = this.latitude;
        if (!Double.isFinite(d)) {
            return false;
        }
        double d2 = this.longitude;
        return Double.isFinite(d2) && d >= -90.0d && d <= 90.0d && d2 >= -180.0d && d2 <= 180.0d;
    }
}
