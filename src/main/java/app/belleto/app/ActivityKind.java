/*
 * Lists the operating activities with their display label and default CQ template; POTA and SOTA
 * need a reference, and for them an already worked station is labelled DUPE instead of Worked.
 */
package app.belleto.app;

import java.util.Locale;

enum ActivityKind {
    NORMAL("Normal", "CQ {CALL} {GRID}"),
    POTA("POTA", "CQ POTA {CALL} {GRID}"),
    SOTA("SOTA", "CQ SOTA {CALL} {GRID}");

    final String label;
    final String defaultCqTemplate;

    ActivityKind(String label, String defaultCqTemplate) {
        this.label = label;
        this.defaultCqTemplate = defaultCqTemplate;
    }

    boolean requiresReference() {
        return this != NORMAL;
    }

    String workedStatusLabel() {
        return this == NORMAL ? "Worked" : "DUPE";
    }

    static ActivityKind fromStored(String value) {
        // Stored names match case-insensitively after trimming; null or unknown values map to
        // NORMAL instead of failing.
        if (value == null) return NORMAL;
        try {
            return ActivityKind.valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return NORMAL;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
