/*
 * Represents either the plain NORMAL state or one activation, and canonicalizes its inputs so
 * stored fields stay uppercase and trimmed. start validates and opens an activation, end returns a
 * closed copy, and the kind decides whether the other fields carry meaning.
 */
package app.belleto.app;

import java.util.Locale;

/**
 * Immutable activation interval: kind, reference, session ID and start/end times.
 */
final class ActivitySession {
    static final String NORMAL_ID = "NORMAL";

    final ActivityKind kind;
    final String id;
    final String reference;
    final long startedAtMillis;
    final long endedAtMillis;

    /**
     * The constructor does no validation. It only turns a null kind into NORMAL, forces NORMAL_ID
     * for normal sessions and canonicalizes the reference.
     */
    ActivitySession(String id, ActivityKind kind, String reference,
                    long startedAtMillis, long endedAtMillis) {
        this.kind = kind == null ? ActivityKind.NORMAL : kind;
        this.id = clean(this.kind == ActivityKind.NORMAL ? NORMAL_ID : id);
        this.reference = ActivityReferences.normalize(reference);
        this.startedAtMillis = startedAtMillis;
        this.endedAtMillis = endedAtMillis;
    }

    static ActivitySession normal() {
        return new ActivitySession(NORMAL_ID, ActivityKind.NORMAL, "", 0L, 0L);
    }

    static ActivitySession start(ActivityKind kind, String reference, long startedAtMillis,
                                 String id) {
        ActivityKind selected = kind == null ? ActivityKind.NORMAL : kind;
        if (selected == ActivityKind.NORMAL) return normal();
        String cleanReference = clean(reference);
        String cleanId = clean(id);
        // An activation needs a reference and an id that are non-blank after trimming. A blank one
        // throws IllegalArgumentException, which the preference loader in
        // ActivitySessionCoordinator catches.
        if (cleanReference.isEmpty()) {
            throw new IllegalArgumentException(selected.label + " reference is required");
        }
        if (cleanId.isEmpty()) {
            throw new IllegalArgumentException("Activity session ID is required");
        }
        return new ActivitySession(cleanId, selected, cleanReference, startedAtMillis, 0L);
    }

    boolean isActivation() {
        return kind != ActivityKind.NORMAL;
    }

    boolean isActive() {
        // An endedAtMillis of zero or less means the activation is still running.
        return isActivation() && endedAtMillis <= 0L;
    }

    ActivitySession end(long endedAtMillis) {
        // Ending the normal session returns the same instance unchanged.
        if (!isActivation()) return this;
        // The end time is clamped to the start, so ending at 500 a session started at 1000 records
        // 1000.
        return new ActivitySession(id, kind, reference, startedAtMillis,
                Math.max(startedAtMillis, endedAtMillis));
    }

    String displayLabel() {
        if (kind == ActivityKind.NORMAL) return kind.label;
        return kind.label + " · " + reference;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
