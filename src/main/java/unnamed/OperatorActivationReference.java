package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    /**
     * The stored rows of an activity's references, in the activity's order; only the first
     * reference of the activity's own program is primary. A null or invalid activity gives none.
     * Coordinates are stored only for a reference that has a location.
     */
    public static List<OperatorActivationReference> fromActivation(Activation activity) {
        if (activity == null || !activity.isValid()) {
            return Collections.emptyList();
        }
        ArrayList<OperatorActivationReference> rows = new ArrayList<>();
        boolean primaryTaken = false;
        for (ActivationReference reference : (List<ActivationReference>) activity.references) {
            boolean primary = !primaryTaken && reference.program.equals(activity.program);
            rows.add(new OperatorActivationReference(activity.id, reference.program.code, reference.callsign,
                    reference.comment, reference.hasLocation() ? reference.latitude : null,
                    reference.hasLocation() ? reference.longitude : null, reference.grid, reference.status.name(),
                    reference.confirmation, reference.origin.name(), reference.count, primary));
            primaryTaken |= primary;
        }
        return Collections.unmodifiableList(rows);
    }

    /** The stored verification, or null when it names no known status. */
    public ActivationStatus parsedVerification() {
        if (verification == null) return null;
        try {
            return ActivationStatus.valueOf(verification);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The reference this row stores, or null when its program is unknown. An unknown status
     * becomes UNVERIFIED, an unknown origin IMPORT; missing coordinates come back as NaN.
     */
    public ActivationReference toModel() {
        ProgramId program;
        try {
            program = ProgramId.of(programId);
        } catch (IllegalArgumentException ignored) {
            program = null;
        }
        if (program == null) {
            return null;
        }
        ActivationStatus status = parsedVerification();
        QsoOrigin source;
        try {
            source = QsoOrigin.valueOf(origin == null ? "" : origin);
        } catch (IllegalArgumentException ignored) {
            source = QsoOrigin.IMPORT;
        }
        return new ActivationReference(program, reference, name,
                latitude == null ? Double.NaN : latitude, longitude == null ? Double.NaN : longitude,
                jurisdiction, status == null ? ActivationStatus.UNVERIFIED : status, provenance, source,
                Math.max(0, ordinal));
    }
}
