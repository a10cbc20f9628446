package unnamed;

import java.util.Locale;

/**
 * A park or summit reference as spots carry it: a POTA park ("US-1234", "K-0001") or a SOTA
 * summit ("W7A/MN-001"). parse gives null for anything else, so a caller can tell "spotted at a
 * reference" from "not spotted".
 */
public final class ParkReference {
    public final String code;
    /** true for a summit reference, false for a park. */
    public final boolean summit;

    public ParkReference(String code, boolean summit) {
        this.code = code;
        this.summit = summit;
    }

    /** Trims and upper-cases (US locale) before matching; null, "" and other text give null. */
    public static ParkReference parse(String text) {
        if (text == null) {
            return null;
        }
        String code = text.trim().toUpperCase(Locale.US);
        if (code.matches("[A-Z0-9]{1,4}-[0-9]{4,5}")) {
            return new ParkReference(code, false);
        }
        if (code.matches("[A-Z0-9]{1,6}/[A-Z0-9]{1,6}-[0-9]{3}")) {
            return new ParkReference(code, true);
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
