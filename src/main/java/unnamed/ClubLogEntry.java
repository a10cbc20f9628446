/*
 * Flat, nullable form of an activation reference, built from an Activation and turned back into an
 * ActivationReference. buildEntries makes one entry per reference, all sharing the record id.
 * toModel rebuilds a reference and fills gaps with defaults instead of failing. Enum fields travel
 * as their names, and a missing location travels as null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClubLogEntry {
    public final String fileName;
    // The activity session the reference belongs to; the same value as fileName.
    public final String activitySessionId;
    public final String modeName;
    public final String callsign;
    public final String comment;
    public final Double latitude;
    public final Double longitude;
    public final String grid;
    public final String statusName;
    public final String confirmationName;
    public final String typeName;
    public final int count;
    /**
     * Carries the selection mark set by buildEntries; toModel reads neither this flag nor
     * fileName.
     */
    public final boolean reviewed;

    public ClubLogEntry(
            String fileName,
            String modeName,
            String callsign,
            String comment,
            Double latitude,
            Double longitude,
            String grid,
            String statusName,
            String confirmationName,
            String typeName,
            int count,
            boolean reviewed
    ) {
        this.fileName = fileName;
        this.activitySessionId = fileName;
        this.modeName = modeName;
        this.callsign = callsign;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.grid = grid;
        this.statusName = statusName;
        this.confirmationName = confirmationName;
        this.typeName = typeName;
        this.count = count;
        this.reviewed = reviewed;
    }

    public static List buildEntries(Activation record) {
        // A null or invalid record gives an empty immutable list rather than an error.
        if (record == null || !record.isValid()) {
            return Collections.emptyList();
        }

        ArrayList entries = new ArrayList<>();
        boolean selectedHandled = false;
        for (ActivationReference reference : (List<ActivationReference>) record.references) {
            // only the first reference matching the selected program is marked
            boolean selected = !selectedHandled && reference.program.equals(record.program);
            entries.add(
                    new ClubLogEntry(
                            record.id,
                            reference.program.code,
                            reference.callsign,
                            reference.comment,
                            reference.hasLocation() ? reference.latitude : null,
                            reference.hasLocation() ? reference.longitude : null,
                            reference.grid,
                            reference.status.name(),
                            reference.confirmation,
                            reference.origin.name(),
                            reference.count,
                            selected
                    )
            );
            // Once a match is marked the flag stays true, so for programs A, B, A with record
            // program A the marks are true, false, false.
            selectedHandled |= selected;
        }
        // The caller gets a list it cannot modify.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public final ActivationReference toModel() {
        ProgramId program = null;
        // Whether ProgramId.of returns null or throws IllegalArgumentException for the mode name,
        // the whole conversion returns null.
        try {
            program = ProgramId.of(modeName);
        } catch (IllegalArgumentException ignored) {
        }
        if (program == null) {
            return null;
        }

        // A missing coordinate becomes NaN, the reverse of buildEntries writing null when a
        // reference has no location.
        double latitudeValue = latitude == null ? Double.NaN : latitude;
        double longitudeValue = longitude == null ? Double.NaN : longitude;
        ActivationStatus status;
        // Null maps to the empty string, which valueOf rejects, so a missing or unknown status
        // falls back to UNVERIFIED; the type falls back to IMPORT in the same way.
        String statusText = statusName == null ? "" : statusName;
        try {
            status = Enum.valueOf(ActivationStatus.class, statusText);
        } catch (IllegalArgumentException ignored) {
            status = ActivationStatus.UNVERIFIED;
        }

        QsoOrigin origin;
        String typeText = typeName == null ? "" : typeName;
        try {
            origin = Enum.valueOf(QsoOrigin.class, typeText);
        } catch (IllegalArgumentException ignored) {
            origin = QsoOrigin.IMPORT;
        }
        // Negative counts are clamped, so -3 becomes 0 while 4 stays 4.
        int safeCount = Math.max(0, count);
        return new ActivationReference(
                program,
                callsign,
                comment,
                latitudeValue,
                longitudeValue,
                grid,
                status,
                confirmationName,
                origin,
                safeCount
        );
    }

}
