/*
 * Holds one stored park under a catalog generation. from() copies a PotaPark's fields under the
 * generation passed in, not the park's own generation field.
 */
package unnamed;

/** Row of the park table: a park under the catalog generation it was loaded with. */
public final class PotaParkRow {
    public final long generation;
    public final String reference;
    public final String name;
    public final String location;
    public final double latitude;
    public final double longitude;

    public PotaParkRow(long generation, String reference, String name, String location,
            double latitude, double longitude) {
        this.generation = generation;
        // Null text becomes "", but unlike PotaPark nothing is trimmed or upper-cased here, so a
        // row built directly keeps its values exactly as given.
        this.reference = reference == null ? "" : reference;
        this.name = name == null ? "" : name;
        this.location = location == null ? "" : location;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static PotaParkRow from(long generation, PotaPark park) {
        return new PotaParkRow(generation, park.reference, park.name, park.location,
                park.latitude, park.longitude);
    }
}
