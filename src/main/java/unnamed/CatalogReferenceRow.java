package unnamed;

/**
 * A row of activation_catalog_references: one program reference with its name, position,
 * jurisdiction, verification state and where the entry came from.
 */
public final class CatalogReferenceRow {
    public final String programId;
    public final String reference;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final String jurisdiction;
    public final String verification;
    public final String provenance;

    public CatalogReferenceRow(String programId, String reference, String name, double latitude, double longitude,
            String jurisdiction, String verification, String provenance) {
        this.programId = programId;
        this.reference = reference;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.jurisdiction = jurisdiction;
        this.verification = verification;
        this.provenance = provenance;
    }
}
