/*
 * Immutable link between a location, a program and a reference, checked at construction. The
 * constructor rejects a missing ID, an empty reference and a NEARBY_ONLY relationship.
 */
package unnamed;

public final class ProgramLink {
    public final String locationId;
    public final ProgramId programId;
    public final String reference;
    public final RelationType relationship;
    public final long durationMillis;

    public ProgramLink(String locationId, ProgramId programId, String reference, RelationType relationship, long durationMillis) {
        // Null becomes empty, so a null or blank location fails the check below.
        this.locationId = locationId == null ? "" : locationId.trim();
        if (this.locationId.isEmpty() || programId == null) {
            RemoteDataLoader.throwIllegalMessage("Location and program IDs are required");
            // If throwIllegalMessage returns, throw null raises a NullPointerException, so
            // construction still stops here.
            throw null;
        }
        this.programId = programId;
        String callsigns = OperatorUtils.normalizeCallsigns(reference);
        this.reference = callsigns;
        if (callsigns.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Reference is required");
            throw null;
        }
        // A null relationship defaults to EXACT before the NEARBY_ONLY check runs.
        if (relationship == null) relationship = RelationType.EXACT;
        this.relationship = relationship;
        if (relationship == RelationType.NEARBY_ONLY) {
            RemoteDataLoader.throwIllegalMessage("Nearby-only relationships cannot be confirmed");
            throw null;
        }
        // A negative duration is clamped to zero.
        this.durationMillis = Math.max(0L, durationMillis);
    }
}
