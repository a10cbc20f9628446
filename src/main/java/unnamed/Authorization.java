package unnamed;

/**
 * The regulatory authorization a transmission is checked against: the licensing region and the
 * operator's licence class there. An SWR sweep plan keeps the one it was planned under, and a
 * sweep starts only while the operator's current one is valid and still the same.
 */
public final class Authorization {
    public final String region;
    public final String licenseClass;

    public Authorization(String region, String licenseClass) {
        this.region = region == null ? "" : region.trim();
        this.licenseClass = licenseClass == null ? "" : licenseClass.trim();
    }

    /** Valid once both the region and the licence class are known. */
    public boolean isValid() {
        return !region.isEmpty() && !licenseClass.isEmpty();
    }
}
