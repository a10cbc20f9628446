package unnamed;

/**
 * A row of location_program_references: one activation place linked to a program reference, how
 * they relate, what the link rests on and when it was confirmed.
 */
public final class LocationProgramReference {
    public final String locationId;
    public final String programId;
    public final String reference;
    public final String relationship;
    public final String evidence;
    public final long confirmedAtMillis;

    public LocationProgramReference(String locationId, String programId, String reference, String relationship,
            String evidence, long confirmedAtMillis) {
        this.locationId = locationId;
        this.programId = programId;
        this.reference = reference;
        this.relationship = relationship;
        this.evidence = evidence;
        this.confirmedAtMillis = confirmedAtMillis;
    }
}
