/*
 * Passes session start, end and restore to the session coordinator and serves read-only,
 * newest-first views of the QSO log, split into normal and activation records or filtered by one
 * session. The views are rebuilt lazily from the log snapshot whenever the log's revision number
 * changes, and per-session lists are memoized until that happens.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Delegates activity session changes and keeps cached activity-scoped log
 * projections.
 */
final class ActivityOperationController {
    private final ActivitySessionCoordinator sessions;
    private final QsoLogController logs;
    /**
     * MIN_VALUE marks that no index has been built, so the first read rebuilds unless the log
     * revision happens to equal it.
     */
    private long cachedRevision = Long.MIN_VALUE;
    private List<QsoLogEntry> cachedNormal = Collections.emptyList();
    private List<QsoLogEntry> cachedActivation = Collections.emptyList();
    /**
     * Keyed by the trimmed, upper-cased session id and emptied on each revision change, so lists
     * from an older revision are dropped.
     */
    private final LinkedHashMap<String, List<QsoLogEntry>> cachedSessions = new LinkedHashMap<>();

    ActivityOperationController(ActivitySessionCoordinator sessions, QsoLogController logs) {
        this.sessions = sessions;
        this.logs = logs;
    }

    ActivitySession current() {
        return sessions.current();
    }

    ActivitySession start(ActivityKind kind, String reference, long startedMillis, String sessionId) {
        return sessions.start(kind, reference, startedMillis, sessionId);
    }

    ActivitySession end(long endedMillis) {
        return sessions.end(endedMillis);
    }

    ActivitySession restore(ActivitySession session) {
        return sessions.restore(session);
    }

    /** Entries of one session, newest first; cached until the store changes. */
    List<QsoLogEntry> entriesForSession(String activitySessionId) {
        // Ids are compared after trimming and upper-casing, so "pota-1" and " POTA-1" share one
        // cache entry; a blank id returns an empty list without reading the log.
        String key = normalize(activitySessionId);
        if (key.isEmpty()) return Collections.emptyList();
        // Refreshing first clears any per-session list from an older revision before the lookup.
        refreshIndexes();
        List<QsoLogEntry> cached = cachedSessions.get(key);
        if (cached != null) return cached;
        ArrayList<QsoLogEntry> entries = new ArrayList<>();
        for (QsoLogEntry entry : logs.snapshot()) {
            if (key.equals(normalize(entry.activitySessionId))) entries.add(entry);
        }
        List<QsoLogEntry> immutable = immutableNewestFirst(entries);
        cachedSessions.put(key, immutable);
        return immutable;
    }

    /** Ordinary operating records, newest first; materialized only when the store changes. */
    List<QsoLogEntry> normalEntries() {
        refreshIndexes();
        return cachedNormal;
    }

    /** POTA and SOTA records, newest first; materialized only when the store changes. */
    List<QsoLogEntry> activationEntries() {
        refreshIndexes();
        return cachedActivation;
    }

    private void refreshIndexes() {
        long revision = logs.revision();
        if (revision == cachedRevision) return;
        ArrayList<QsoLogEntry> normal = new ArrayList<>();
        ArrayList<QsoLogEntry> activations = new ArrayList<>();
        for (QsoLogEntry entry : logs.snapshot()) {
            // Kinds that require a reference (POTA, SOTA) go to the activation list, NORMAL to the
            // normal list.
            if (entry.activityKind.requiresReference()) {
                activations.add(entry);
            } else {
                normal.add(entry);
            }
        }
        cachedNormal = immutableNewestFirst(normal);
        cachedActivation = immutableNewestFirst(activations);
        cachedSessions.clear();
        // The revision is recorded only after every list has been rebuilt.
        cachedRevision = revision;
    }

    private static List<QsoLogEntry> immutableNewestFirst(ArrayList<QsoLogEntry> entries) {
        // Sorts by start time, descending; Java's list sort is stable, so entries with equal start
        // times keep their snapshot order.
        entries.sort((left, right) ->
                Long.compare(right.qsoStartMillis, left.qsoStartMillis));
        // Callers get unmodifiable views, so one cached list can be handed out repeatedly without
        // being altered through it.
        return Collections.unmodifiableList(entries);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
