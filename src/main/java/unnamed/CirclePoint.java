package unnamed;

/**
 * A point on the globe in degrees. Immutable; a and b are the same two values under the short
 * names that the geometry helpers read (a = latitude, b = longitude).
 */
public final class CirclePoint {
    public final double latitude;
    public final double longitude;
    public final double a;
    public final double b;

    public CirclePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.a = latitude;
        this.b = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CirclePoint)) {
            return false;
        }
        CirclePoint point = (CirclePoint) other;
        return Double.compare(latitude, point.latitude) == 0 && Double.compare(longitude, point.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "CirclePoint(latitude=" + latitude + ", longitude=" + longitude + ")";
    }
}
