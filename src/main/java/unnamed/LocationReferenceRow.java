package unnamed;

/**
 * One row of the location-to-reference join that the catalog importer reads for nearby
 * candidates: the saved location, the program reference it maps to with that reference's catalog
 * details, and how and when the link was made. The enum-like columns stay text; the reader parses
 * them and falls back when a value is unknown.
 */
public final class LocationReferenceRow {
    public final String locationId;
    public final String programId;
    public final String reference;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final String jurisdiction;
    public final String verification;
    public final String provenance;
    public final String relationship;
    public final String evidence;
    public final long confirmedAtMillis;

    public LocationReferenceRow(String locationId, String programId, String reference, String name,
                                double latitude, double longitude, String jurisdiction,
                                String verification, String provenance, String relationship,
                                String evidence, long confirmedAtMillis) {
        this.locationId = locationId;
        this.programId = programId;
        this.reference = reference;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.jurisdiction = jurisdiction;
        this.verification = verification;
        this.provenance = provenance;
        this.relationship = relationship;
        this.evidence = evidence;
        this.confirmedAtMillis = confirmedAtMillis;
    }
}
