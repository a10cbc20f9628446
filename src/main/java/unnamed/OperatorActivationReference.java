package unnamed;

/**
 * One reference of an activity session, in its place in the session's list.
 */
public final class OperatorActivationReference {
    public final String activitySessionId;
    public final String programId;
    public final String reference;
    public final String name;
    public final Double latitude;
    public final Double longitude;
    public final String jurisdiction;
    public final String verification;
    public final String provenance;
    public final String origin;
    public final int ordinal;
    public final boolean isPrimary;

    public OperatorActivationReference(String activitySessionId, String programId, String reference,
            String name, Double latitude, Double longitude, String jurisdiction, String verification,
            String provenance, String origin, int ordinal, boolean isPrimary) {
        this.activitySessionId = activitySessionId;
        this.programId = programId;
        this.reference = reference;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.jurisdiction = jurisdiction;
        this.verification = verification;
        this.provenance = provenance;
        this.origin = origin;
        this.ordinal = ordinal;
        this.isPrimary = isPrimary;
    }
}
