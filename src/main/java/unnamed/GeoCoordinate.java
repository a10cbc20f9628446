package unnamed;

/**
 * The map camera's name for a GeoPoint: screen positions turned back into latitude and longitude.
 */
public final class GeoCoordinate extends GeoPoint {
    public GeoCoordinate(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
