package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named map area: its bounding box and its polygon rings, or a single marker point when closed
 * is set (then the box has no size and there are no rings). Ring coordinates are flattened
 * longitude, latitude pairs.
 */
public final class GeoArea {
    public final String name;
    public final double minLat;
    public final double maxLat;
    public final double minLon;
    public final double maxLon;
    public final List<PolygonRing> rings;
    public final boolean closed;

    public GeoArea(String name, double minLat, double maxLat, double minLon, double maxLon, List rings, boolean closed) {
        this.name = name;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
        this.rings = rings;
        this.closed = closed;
    }

    /**
     * Builds an area from rings of longitude, latitude pairs. Each ring's longitudes are chained
     * across the antimeridian from the first point, so the box of a ring crossing it stays narrow.
     */
    public static GeoArea fromRings(String name, List rings) {
        double minLat = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY;
        double maxLon = Double.NEGATIVE_INFINITY;
        ArrayList<PolygonRing> polygonRings = new ArrayList<>(rings.size());
        Double reference = null;
        for (Object item : rings) {
            double[] coordinates = (double[]) item;
            int points = coordinates.length / 2;
            if (points == 0) continue;
            double longitude = reference == null ? coordinates[0] : unwrap(coordinates[0], reference);
            if (reference == null) reference = longitude;
            for (int index = 0; index < points; index++) {
                if (index > 0) longitude = unwrap(coordinates[index * 2], longitude);
                double latitude = coordinates[index * 2 + 1];
                minLon = Math.min(minLon, longitude);
                maxLon = Math.max(maxLon, longitude);
                minLat = Math.min(minLat, latitude);
                maxLat = Math.max(maxLat, latitude);
            }
            polygonRings.add(new PolygonRing(coordinates));
        }
        if (polygonRings.isEmpty()) {
            throw new IllegalArgumentException("Area " + name + " has no points");
        }
        return new GeoArea(name, minLat, maxLat, minLon, maxLon, Collections.unmodifiableList(polygonRings), false);
    }

    /** The longitude that the first ring's chain starts from, the box's west side otherwise. */
    public final double referenceLongitude() {
        for (PolygonRing ring : rings) {
            if (ring.pointCount() > 0) return ring.coordinates[0];
        }
        return minLon;
    }

    /**
     * Even-odd test over all rings, so inner rings are holes. A marker area holds only its own
     * point.
     */
    public final boolean containsPoint(double latitude, double longitude) {
        if (closed) {
            return latitude == minLat && unwrap(longitude, minLon) == minLon;
        }
        double reference = referenceLongitude();
        double x = unwrap(longitude, (minLon + maxLon) * 0.5d);
        if (latitude < minLat || latitude > maxLat || x < minLon || x > maxLon) {
            return false;
        }
        boolean inside = false;
        for (PolygonRing ring : rings) {
            int count = ring.pointCount();
            if (count < 3) continue;
            double[] coordinates = ring.coordinates;
            double[] lons = new double[count];
            double previous = reference;
            for (int index = 0; index < count; index++) {
                previous = unwrap(coordinates[index * 2], previous);
                lons[index] = previous;
            }
            for (int index = 0, last = count - 1; index < count; last = index++) {
                double latA = ring.latitudeAt(index);
                double latB = ring.latitudeAt(last);
                if ((latA > latitude) != (latB > latitude)) {
                    double crossing = lons[index] + (latitude - latA) / (latB - latA) * (lons[last] - lons[index]);
                    if (x < crossing) inside = !inside;
                }
            }
        }
        return inside;
    }

    /** The copy of longitude (plus or minus whole turns) nearest to reference. */
    public static double unwrap(double longitude, double reference) {
        return longitude - Math.rint((longitude - reference) / 360.0d) * 360.0d;
    }
}
