/*
 * Keeps the current activity session in an ActivityController and mirrors it into
 * SharedPreferences under key names the caller supplies. Construction loads the saved snapshot,
 * falling back to the normal session when it is missing or invalid, and writes it straight back.
 * start, end and restore each change the controller first and persist afterward.
 */
package app.belleto.app;

import android.content.SharedPreferences;

/** Owns active-session state and its persisted snapshot. */
final class ActivitySessionCoordinator {
    interface Diagnostic { void append(String message); }

    private final SharedPreferences preferences;
    private final Diagnostic diagnostic;
    private final ActivityController controller;
    private final String kindKey;
    private final String idKey;
    private final String referenceKey;
    private final String startKey;
    private final String legacyLocationKey;

    ActivitySessionCoordinator(SharedPreferences preferences, Diagnostic diagnostic,
                               String kindKey, String idKey, String referenceKey,
                               String startKey, String legacyLocationKey) {
        this.preferences = preferences;
        this.diagnostic = diagnostic;
        this.kindKey = kindKey;
        this.idKey = idKey;
        this.referenceKey = referenceKey;
        this.startKey = startKey;
        this.legacyLocationKey = legacyLocationKey;
        // Writing back right after loading stores a rejected snapshot as the normal session and
        // clears the legacy key on first use.
        controller = new ActivityController(load());
        persist(controller.current());
    }

    ActivitySession current() {
        return controller.current();
    }

    ActivitySession start(ActivityKind kind, String reference, long nowMillis, String id) {
        ActivitySession session = controller.start(kind, reference, nowMillis, id);
        persist(session);
        return session;
    }

    ActivitySession end(long nowMillis) {
        ActivitySession ended = controller.end(nowMillis);
        // Saves controller.current() rather than the returned ended session, so the snapshot
        // follows what the controller holds after ending.
        persist(controller.current());
        return ended;
    }

    /** Replaces the active activation with a caller-recovered snapshot. */
    ActivitySession restore(ActivitySession session) {
        // A null snapshot restores the normal session.
        ActivitySession safe = session == null ? ActivitySession.normal() : session;
        controller.restore(safe);
        persist(controller.current());
        return controller.current();
    }

    private ActivitySession load() {
        // A missing kind key means no snapshot was ever written.
        if (!preferences.contains(kindKey)) return ActivitySession.normal();
        ActivityKind kind = ActivityKind.fromStored(preferences.getString(
                kindKey, ActivityKind.NORMAL.name()));
        if (kind == ActivityKind.NORMAL) return ActivitySession.normal();
        try {
            // Rebuilding through ActivitySession.start reapplies its validation, so a missing
            // reference or id throws and is logged and dropped. No end time is stored, so a
            // reloaded activation always starts with end time 0.
            return ActivitySession.start(kind, preferences.getString(referenceKey, ""),
                    preferences.getLong(startKey, 0L), preferences.getString(idKey, ""));
        } catch (IllegalArgumentException exception) {
            diagnostic.append("Invalid saved activity ignored: " + exception.getMessage());
            return ActivitySession.normal();
        }
    }

    private void persist(ActivitySession session) {
        ActivitySession saved = session == null ? ActivitySession.normal() : session;
        // apply updates memory at once and writes to disk asynchronously; the legacy location key
        // is removed on every save.
        preferences.edit()
                .putString(kindKey, saved.kind.name())
                .putString(idKey, saved.id)
                .putString(referenceKey, saved.reference)
                .remove(legacyLocationKey)
                .putLong(startKey, saved.startedAtMillis)
                .apply();
    }
}
