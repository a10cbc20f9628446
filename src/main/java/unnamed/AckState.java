package unnamed;

import java.util.Locale;

/**
 * The message a QSO is waiting to see acknowledged, and whether it has been. Guarded by its own
 * monitor.
 */
public final class AckState {
    /** The normalized message text; empty when nothing is pending. */
    public String target = "";
    public boolean acknowledged;

    /** Trims, upper-cases and collapses runs of spaces, so "k1abc  w9xyz " matches "K1ABC W9XYZ". */
    public static String normalize(String text) {
        if (text == null) return "";
        return text.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    }
}
