package unnamed;

/**
 * One row of operator_location_reference_confirmations: a location confirmed to lie in a program's
 * reference, the relationship between them and when it was confirmed.
 */
public final class Row {
    public final String locationId;
    public final long confirmedAtMillis;
    public final String programId;
    public final String reference;
    public final String relationship;

    public Row(String locationId, long confirmedAtMillis, String programId, String reference, String relationship) {
        this.locationId = locationId;
        this.confirmedAtMillis = confirmedAtMillis;
        this.programId = programId;
        this.reference = reference;
        this.relationship = relationship;
    }

    @Override
    public String toString() {
        return "Row(locationId=" + locationId + ", programId=" + programId + ", reference=" + reference
                + ", relationship=" + relationship + ", confirmedAtMillis=" + confirmedAtMillis + ")";
    }
}
