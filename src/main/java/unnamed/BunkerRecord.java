package unnamed;

/**
 * One WWBOTA bunker from the master list: scheme, DXCC entity, reference, name, type, position and
 * locator. altitude starts as NaN; the nearby search puts the distance from the operator in it.
 */
public final class BunkerRecord {
    public final double latitude;
    public final double longitude;
    public final String scheme;
    public final String dxcc;
    public final String reference;
    public final String name;
    public final String type;
    public final String locator;
    // The name, DXCC and locator under the names the reference list and spot code read them by.
    public final String callsign;
    public final String region;
    public final String remarks;
    public final double altitude;

    public BunkerRecord(double latitude, double longitude, String scheme, String dxcc, String reference,
            String name, String type, String locator) {
        this(latitude, longitude, scheme, dxcc, reference, name, type, locator, Double.NaN);
    }

    private BunkerRecord(double latitude, double longitude, String scheme, String dxcc, String reference,
            String name, String type, String locator, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.scheme = trim(scheme);
        this.dxcc = trim(dxcc);
        this.reference = trim(reference);
        this.name = trim(name);
        this.type = trim(type);
        this.locator = trim(locator);
        this.callsign = this.name;
        this.region = this.dxcc;
        this.remarks = this.locator;
        this.altitude = altitude;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** A copy with altitude set, used to carry a computed range for sorting. */
    public BunkerRecord withAltitude(double altitude) {
        return new BunkerRecord(latitude, longitude, scheme, dxcc, reference, name, type, locator, altitude);
    }

    /** A bunker needs a reference and a position on the globe. */
    public boolean isValid() {
        return !reference.isEmpty()
                && Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }
}
