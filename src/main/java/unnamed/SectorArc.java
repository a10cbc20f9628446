package unnamed;

import java.util.List;

/**
 * A circle on the globe drawn on the map: its centre, its radius in degrees of arc, and the points
 * of its outline.
 */
public final class SectorArc {
    public final double latitude;
    public final double longitude;
    public final double radius;
    public final List<CirclePoint> points;

    public SectorArc(double latitude, double longitude, double radius, List<CirclePoint> points) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.points = points;
    }
}
