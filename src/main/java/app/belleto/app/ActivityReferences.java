/*
 * Splits reference text into an uppercase list without duplicates and rebuilds it as one
 * comma-joined string; primary returns the first entry, or empty text when there is none.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Canonical handling for POTA/SOTA values that can contain multiple comma-separated refs. */
final class ActivityReferences {
    private ActivityReferences() {}

    static String normalize(String value) {
        return String.join(",", list(value));
    }

    static List<String> list(String value) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (value != null) {
            // Commas and whitespace runs both separate parts, and first-seen order is kept. For
            // example " us-1234, US-1234 ca-1 " becomes "US-1234,CA-1".
            for (String part : value.split("[,\\s]+")) {
                String clean = part.trim().toUpperCase(Locale.US);
                if (!clean.isEmpty()) unique.add(clean);
            }
        }
        return new ArrayList<>(unique);
    }

    static String primary(String value) {
        List<String> references = list(value);
        return references.isEmpty() ? "" : references.get(0);
    }
}
