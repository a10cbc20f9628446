package unnamed;

/** A closed polygon ring stored as longitude, latitude pairs: [lon0, lat0, lon1, lat1, ...]. */
public final class PolygonRing {
    public final double[] coordinates;

    public PolygonRing(double[] coordinates) {
        // An odd trailing value has no partner and is not a point.
        this.coordinates = coordinates == null ? new double[0] : coordinates;
    }

    public int pointCount() {
        return coordinates.length / 2;
    }

    public double longitudeAt(int index) {
        return coordinates[index * 2];
    }

    public double latitudeAt(int index) {
        return coordinates[index * 2 + 1];
    }
}
