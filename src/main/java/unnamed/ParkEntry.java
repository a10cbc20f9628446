package unnamed;

/**
 * A park as the catalog file lists it. sortKey is set by whoever orders a list of parks, for
 * example to the distance from the station.
 */
public final class ParkEntry {
    public final String reference;
    public final String name;
    public final String location;
    public final double latitude;
    public final double longitude;
    public double sortKey;

    public ParkEntry(String reference, String name, String location, double latitude, double longitude) {
        this.reference = reference == null ? "" : reference.trim();
        this.name = name == null ? "" : name.trim();
        this.location = location == null ? "" : location.trim();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A reference, finite coordinates in range; a name is not required. */
    public boolean isValid() {
        return !reference.isEmpty()
                && !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }
}
