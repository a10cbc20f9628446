package unnamed;

/**
 * One row of the WWFF catalog (wwff_references): a reference such as "KFF-0001" with its status
 * ("active", "deleted"), name, program, DXCC entity, country, region, grid locator and position.
 */
public final class WwffReference {
    public final String reference;
    public final String status;
    public final String name;
    public final String program;
    public final String dxcc;
    public final String country;
    public final String region;
    public final String locator;
    public final double latitude;
    public final double longitude;

    public WwffReference(String reference, String status, String name, String program, String dxcc,
            String country, String region, String locator, double latitude, double longitude) {
        this.reference = reference;
        this.status = status;
        this.name = name;
        this.program = program;
        this.dxcc = dxcc;
        this.country = country;
        this.region = region;
        this.locator = locator;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "WwffReference(reference=" + reference + ", status=" + status + ", name=" + name + ")";
    }
}
