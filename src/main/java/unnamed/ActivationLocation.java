package unnamed;

/**
 * A row of the activation-location catalogue: a place with its display name, geometry kind
 * ("POINT" or another shape name) and a marker position.
 */
public final class ActivationLocation {
    public final String locationId;
    public final String displayName;
    /** The same name, under the name the map reads it by. */
    public final String title;
    public final String geometry;
    /** The geometry kind, under the name the catalogue importer reads it by. */
    public final String locationType;
    public final double latitude;
    public final double longitude;

    public ActivationLocation(String locationId, String displayName, String geometry, double latitude,
            double longitude) {
        this.locationId = locationId;
        this.displayName = displayName;
        this.title = displayName;
        this.geometry = geometry;
        this.locationType = geometry;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
