/*
 * Holds one validated activation reference for a program. The constructor normalizes the reference
 * through OperatorUtils.normalizeCallsigns and rejects a missing program, an empty reference, more
 * than one reference for a program known to ActivationPrograms, coordinates given for only one
 * axis or out of range, and a negative order. It trims the optional text and fills in defaults.
 * Every value is also published under a second field name. legacySession builds a bare entry, and
 * describe and hasCoordinates read the stored values.
 */
package unnamed;

import java.util.Locale;

public class ActivationReference {
    public final ProgramId program;
    public final String reference;
    public final String label;
    public final double latitude;
    public final double longitude;
    public final String gridSquare;
    public final ActivationStatus verification;
    public final String note;
    public final QsoOrigin source;
    public final int order;
    // The same values under the names the catalog import and the stored-reference rows read them
    // by.
    public final String id;
    public final String callsign;
    public final String name;
    public final String comment;
    public final String grid;
    public final ActivationStatus status;
    public final String confirmation;
    public final QsoOrigin origin;
    public final int count;

    /**
     * Validation runs before any optional field is set, so a rejected input throws without
     * building a partial object.
     */
    public ActivationReference(ProgramId program,
                               String reference,
                               String label,
                               double latitude,
                               double longitude,
                               String gridSquare,
                               ActivationStatus verification,
                               String note,
                               QsoOrigin source,
                               int order) {
        if (program == null) {
            throw new IllegalArgumentException(
                "Activation program is required");
        }
        this.program = program;
        final ActivityMode definition =
            ActivationPrograms.findByKey(program);
        final String normalized =
            OperatorUtils.normalizeCallsigns(reference);
        this.reference = definition == null
            ? normalized : normalized;
        if (this.reference.isEmpty()) {
            throw new IllegalArgumentException(
                "Activation reference is required");
        }
        // Only a program found by ActivationPrograms.findByKey demands a single entry; an unknown
        // program may carry a list.
        if (definition != null
            && OperatorUtils.splitList(this.reference).size() != 1) {
            throw new IllegalArgumentException(
                "Activation reference snapshot must contain one reference");
        }
        // NaN means "not given". Both axes must be NaN or both given: (NaN, 10) fails, (45, 200)
        // fails on range, (NaN, NaN) passes and leaves no location.
        final boolean latitudeProvided = !Double.isNaN(latitude);
        final boolean longitudeProvided = !Double.isNaN(longitude);
        final boolean coordinatesProvided =
            latitudeProvided && longitudeProvided;
        if (latitudeProvided != longitudeProvided
            || (coordinatesProvided
            && (!Double.isFinite(latitude)
            || !Double.isFinite(longitude)
            || latitude < -90D || latitude > 90D
            || longitude < -180D || longitude > 180D))) {
            throw new IllegalArgumentException(
                "Activation reference coordinates are invalid");
        }
        // Zero is a valid order; only negatives are rejected.
        if (order < 0) {
            throw new IllegalArgumentException(
                "Activation reference order is invalid");
        }
        this.label = label == null ? "" : label.trim();
        this.latitude = coordinatesProvided ? latitude : Double.NaN;
        this.longitude = coordinatesProvided ? longitude : Double.NaN;
        // Locale.US keeps upper-casing the same on every device locale.
        this.gridSquare = (gridSquare == null ? "" : gridSquare.trim())
            .toUpperCase(Locale.US);
        // A null status becomes UNVERIFIED and a null source becomes MANUAL, so neither field is
        // ever null.
        this.verification = verification == null
            ? ActivationStatus.UNVERIFIED : verification;
        this.note = note == null ? "" : note.trim();
        this.source = source == null
            ? QsoOrigin.MANUAL : source;
        this.order = order;
        // The alias fields copy the normalized and trimmed values, so they always agree with the
        // primary fields.
        this.id = this.reference;
        this.callsign = this.reference;
        this.name = this.label;
        this.comment = this.label;
        this.grid = this.gridSquare;
        this.status = this.verification;
        this.confirmation = this.note;
        this.origin = this.source;
        this.count = order;
    }

    /**
     * Entry with no label, no location and no grid, marked as a legacy compatibility session, for
     * the given program, reference and order.
     */
    public static ActivationReference legacySession(int order,
                                                      ProgramId program,
                                                      String reference) {
        return new ActivationReference(
            program,
            reference,
            "",
            Double.NaN,
            Double.NaN,
            "",
            ActivationStatus.UNVERIFIED,
            "legacy activity session",
            QsoOrigin.LEGACY_COMPATIBILITY,
            order);
    }

    /**
     * With label "Summit" this gives the program, a space, the reference, " · " and "Summit"; with
     * an empty label the separator and label are left out.
     */
    public String describe() {
        return label.isEmpty()
            ? program + " " + reference
            : program + " " + reference + " \u00b7 " + label;
    }

    public boolean hasLocation() {
        return hasCoordinates();
    }

    /**
     * Any NaN fails isFinite, so an entry built without coordinates reports false.
     */
    public boolean hasCoordinates() {
        return Double.isFinite(latitude) && Double.isFinite(longitude);
    }
}
