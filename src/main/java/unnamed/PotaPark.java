package unnamed;

import java.util.Locale;

/**
 * A park of the POTA catalog, stored per catalog generation. Text columns may be null in the
 * database; they are kept as "" here.
 */
public final class PotaPark {
    public final long generation;
    public final String reference;
    public final String name;
    public final String location;
    public final double latitude;
    public final double longitude;

    public PotaPark(long generation, String reference, String name, String location,
            double latitude, double longitude) {
        this.generation = generation;
        this.reference = reference == null ? "" : reference.trim().toUpperCase(Locale.US);
        this.name = name == null ? "" : name.trim();
        this.location = location == null ? "" : location.trim();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A park not yet tied to a catalog generation. */
    public PotaPark(String reference, String name, String location, double latitude, double longitude) {
        this(0L, reference, name, location, latitude, longitude);
    }

    /** A park is identified by its reference; without one it cannot be stored. */
    public boolean hasIdentity() {
        return !reference.isEmpty();
    }

    public boolean hasCoordinates() {
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
                && !(latitude == 0.0 && longitude == 0.0);
    }
}
