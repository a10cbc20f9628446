package unnamed;

/**
 * One WWFF reference as the directory download and the catalog rows give it: reference, status
 * ("active", "deleted"), name, program, country, region, grid locator and position. altitude
 * starts as NaN; the nearby search puts the distance from the operator in it.
 */
public final class WwffRecord {
    public final String reference;
    public final String status;
    public final String name;
    public final String program;
    public final String country;
    public final String region;
    public final String locator;
    public final double latitude;
    public final double longitude;
    // When the catalog row was stored; 0 for a record read from the directory download.
    public final long updatedAtMillis;
    // Only the directory download carries these two columns; catalog rows leave them empty.
    public final String continent;
    public final String approved;
    public final double altitude;
    // The locator, region, program and country under the names the reference list and spot code
    // read them by.
    public final String grid;
    public final String state;
    public final String type;
    public final String dxcc;
    public final String callsign;

    /** A record built from a catalog row. */
    public WwffRecord(String reference, String name, String program, String country, String region,
            String locator, double latitude, double longitude, String status, long updatedAtMillis) {
        this(reference, status, name, program, country, region, locator, latitude, longitude,
                updatedAtMillis, "", "", Double.NaN);
    }

    /** A record read from one line of the WWFF directory. */
    public WwffRecord(String reference, String status, String name, String continent, String program,
            String grid, String region, String approved, double latitude, double longitude) {
        this(reference, status, name, program, "", region, grid, latitude, longitude, 0L, continent,
                approved, Double.NaN);
    }

    private WwffRecord(String reference, String status, String name, String program, String country,
            String region, String locator, double latitude, double longitude, long updatedAtMillis,
            String continent, String approved, double altitude) {
        this.reference = trim(reference);
        this.status = trim(status);
        this.name = trim(name);
        this.program = trim(program);
        this.country = trim(country);
        this.region = trim(region);
        this.locator = trim(locator);
        this.latitude = latitude;
        this.longitude = longitude;
        this.updatedAtMillis = updatedAtMillis;
        this.continent = trim(continent);
        this.approved = trim(approved);
        this.altitude = altitude;
        this.grid = this.locator;
        this.state = this.region;
        this.type = this.program;
        this.dxcc = this.country;
        this.callsign = this.name;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** A copy with altitude set, used to carry a computed range for sorting. */
    public WwffRecord withAltitude(double altitude) {
        return new WwffRecord(reference, status, name, program, country, region, locator, latitude,
                longitude, updatedAtMillis, continent, approved, altitude);
    }

    /** A reference needs its code and a position on the globe. */
    public boolean isValid() {
        return !reference.isEmpty()
                && Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    @Override
    public String toString() {
        return "WwffRecord(reference=" + reference + ", status=" + status + ", name=" + name + ")";
    }
}
