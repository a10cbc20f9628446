/*
 * Validates and holds one relation between a reference in one program and a reference in another
 * program, normalizing both references with OperatorUtils.normalizeCallsigns before checking them.
 * Each rejected input is logged through Log2.reportInvalid and then ends the constructor with the
 * NullPointerException that throw null raises.
 */
package unnamed;

public final class CrosswalkRelation {
    public final ProgramId fromProgram;
    public final String fromReference;
    public final ProgramId toProgram;
    public final String toReference;
    public final RelationType relation;
    public final int weight;

    public CrosswalkRelation(ProgramId fromProgram, String fromReference,
                      ProgramId toProgram, String toReference) {
        if (fromProgram == null || toProgram == null) {
            Log2.reportInvalid("Crosswalk program IDs are required");
            throw null;
        }
        this.fromProgram = fromProgram;
        this.fromReference = OperatorUtils.normalizeCallsigns(fromReference);
        this.toProgram = toProgram;
        this.toReference = OperatorUtils.normalizeCallsigns(toReference);
        // The emptiness check runs on the normalized text, so a reference that normalizes to empty
        // is rejected as well.
        if (this.fromReference.isEmpty() || this.toReference.isEmpty()) {
            Log2.reportInvalid("Crosswalk references are required");
            throw null;
        }
        // The same reference may appear in two different programs; only an identical program and
        // reference pair is refused.
        if (fromProgram.equals(toProgram) && this.fromReference.equals(this.toReference)) {
            Log2.reportInvalid("Crosswalk must relate distinct references");
            throw null;
        }
        // Relation and weight are set to these fixed values for every instance, whatever the
        // input.
        this.relation = RelationType.OVERLAPS;
        this.weight = 2;
    }

    /**
     * NaN and infinities fail, and both ranges are inclusive: (90, -180) passes, while a latitude
     * of 90.0001 fails.
     */
    public static boolean isValidLatLon(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon) &&
                lat >= -90.0 && lat <= 90.0
                && lon >= -180.0 && lon <= 180.0;
    }
}
