package unnamed;

/**
 * One row of the WWBOTA bunker catalog: the bunker's position, its reference, scheme, DXCC
 * entity, name, bunker type and grid locator. The position comes first, as the queries read it.
 */
public final class WwbotaReference {
    public final double latitude;
    public final double longitude;
    public final String reference;
    public final String scheme;
    public final String dxcc;
    public final String name;
    public final String type;
    public final String locator;

    public WwbotaReference(double latitude, double longitude, String reference, String scheme, String dxcc,
            String name, String type, String locator) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.reference = reference;
        this.scheme = scheme;
        this.dxcc = dxcc;
        this.name = name;
        this.type = type;
        this.locator = locator;
    }

    @Override
    public String toString() {
        return "WwbotaReference(reference=" + reference + ", name=" + name + ")";
    }
}
