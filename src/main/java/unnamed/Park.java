package unnamed;

import java.util.Locale;

/**
 * One park of the full POTA catalog: its reference (e.g. US-1234), name, location (e.g. US-ME)
 * and coordinates in degrees. Text is trimmed; the reference is upper-cased.
 */
public final class Park {
    public final String reference;
    public final String name;
    public final String location;
    public final double latitude;
    public final double longitude;

    public Park(String reference, String name, String location, double latitude, double longitude) {
        this.reference = reference == null ? "" : reference.trim().toUpperCase(Locale.US);
        this.name = name == null ? "" : name.trim();
        this.location = location == null ? "" : location.trim();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A park needs a reference and coordinates on the globe. */
    public boolean valid() {
        return !reference.isEmpty() && Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0d && Math.abs(longitude) <= 180.0d;
    }
}
