/*
 * A value type for activation-program ids. of trims the value and upper-cases it, then accepts 1
 * to 32 characters: a letter or digit first, then letters, digits, underscores or hyphens. For
 * example, " pota " becomes "POTA", while "-POTA" and a blank value are rejected. Equality,
 * hashing and ordering use id alone. code, label and name always equal id.
 */
package unnamed;

import java.util.Locale;
import java.util.Objects;

/// Normalized activation-program identifier.
public final class ProgramId implements Comparable<ProgramId> {

    public static final ProgramId POTA = ProgramId.of("POTA");
    public static final ProgramId SOTA = ProgramId.of("SOTA");
    public static final ProgramId WWFF = ProgramId.of("WWFF");
    public static final ProgramId WWBOTA = ProgramId.of("WWBOTA");
    public static final ProgramId CANPARKS = ProgramId.of("CANPARKS");

    public final String id;
    // The normalized id is also the program's code and short label.
    public final String code;
    public final String label;
    public final String name;

    /**
     * Stores id as given; only of and parse apply normalization and the format check.
     */
    public ProgramId(String id) {
        this.id = id;
        this.code = id;
        this.label = id;
        this.name = id;
    }

    public static ProgramId of(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US);
        // A null value becomes empty and fails this check, as does any id longer than 32
        // characters.
        if (!normalized.matches("[A-Z0-9][A-Z0-9_-]{0,31}")) {
            RemoteDataLoader.throwIllegalMessage("Activation program ID is invalid");
            return null;
        }
        return new ProgramId(normalized);
    }

    /** Like of, but an invalid value gives null instead of an exception. */
    public static ProgramId parse(String value) {
        try {
            return of(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    @Override
    public int compareTo(ProgramId other) {
        // Any ProgramId compares greater than null, so a null sorts first.
        return other == null ? 1 : this.id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof ProgramId value
                && this.id.equals(value.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        return this.id;
    }
}
