/*
 * Vector and coordinate helpers for drawing great circles on the map. 3-vectors are combined with
 * cross and dot products and turned back into latitude and longitude in degrees. interpolate finds
 * a value by straight-line proportion between two known points. Each public alias forwards to the
 * method that does the work.
 */
package unnamed;

public abstract class GeoMath {
    public static final double RADIANS_PER_DEGREE_FIVE = Math.toRadians(5.0d);

    public static double[] crossProduct(double[] a, double[] b) {
        // Standard cross product a × b: (1,0,0) × (0,1,0) gives (0,0,1).
        return new double[]{(a[1] * b[2]) - (a[2] * b[1]), (a[2] * b[0]) - (a[0] * b[2]), (a[0] * b[1]) - (a[1] * b[0])};
    }

    public static double interpolate(CirclePoint point, double value, double start, double end) {
        double d = point.b;
        double e = point.a;
        double range = start - d;
        // Scales (value - a) by the share (end - b)/(start - b); with b = 0, a = 10, start = 4,
        // end = 1 and value = 30 the result is 10 + 20 × 0.25 = 15. When start is within 1e-12 of
        // b, a is returned rather than dividing by almost zero.
        return Math.abs(range) < 1.0E-12d ? e : e + ((value - e) * ((end - d) / range));
    }

    /** The angle between the points of a drawn great circle: five degrees, in radians. */
    public static final double segmentAngle = RADIANS_PER_DEGREE_FIVE;

    public static double dot(double[] a, double[] b) {
        return dotProduct(a, b);
    }

    public static double dotProduct(double[] a, double[] b) {
        return (a[2] * b[2]) + ((a[1] * b[1]) + (a[0] * b[0]));
    }

    public static CirclePoint toGeoPoint(double[] ecef) {
        // Latitude comes from atan2 of z over the horizontal distance, so the vector need not have
        // unit length.
        double latitude = Math.toDegrees(Math.atan2(ecef[2], Math.hypot(ecef[0], ecef[1])));
        // atan2 already lies in -180..180; the remainder and the two wrap steps keep any result
        // within that range.
        double longitude = Math.toDegrees(Math.atan2(ecef[1], ecef[0])) % 360.0d;
        double longitude2 = longitude < -180.0d ? longitude + 360.0d : longitude;
        longitude = longitude2 > 180.0d ? longitude2 - 360.0d : longitude2;
        return new CirclePoint(latitude, longitude);
    }

    public static boolean isValidCoordinate(double latitude, double longitude) {
        // NaN and infinite values fail, and both ranges include their end points, so 90 and -180
        // are valid.
        return Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -90.0d && latitude <= 90.0d && longitude >= -180.0d && longitude <= 180.0d;
    }

    // The same operations under the names the map's great-circle drawing uses.
    public static double[] cross(double[] a, double[] b) {
        return crossProduct(a, b);
    }

    public static CirclePoint toLatLon(double[] ecef) {
        return toGeoPoint(ecef);
    }

    public static double interpolateLatitude(CirclePoint point, double value, double start, double end) {
        return interpolate(point, value, start, end);
    }
}
