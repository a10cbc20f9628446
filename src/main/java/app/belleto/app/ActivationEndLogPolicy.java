/*
 * Finds the pending QSO logs that still belong to a given activity session, and treats a session
 * as ready to export only when none of them remain.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

final class ActivationEndLogPolicy {
    private ActivationEndLogPolicy() {
    }

    static ArrayList<PendingQsoLog> pendingForSession(List<PendingQsoLog> pendingLogs, String sessionId) {
        ArrayList<PendingQsoLog> matches = new ArrayList<>();
        // A null or blank session id matches nothing, so exportReady reports true for it; the id
        // is trimmed here but compared exactly against each entry's stored session id.
        String expected = sessionId == null ? "" : sessionId.trim();
        if (expected.isEmpty() || pendingLogs == null) return matches;
        for (PendingQsoLog pending : pendingLogs) {
            if (pending != null
                    && pending.entry != null
                    && expected.equals(pending.entry.activitySessionId)) {
                matches.add(pending);
            }
        }
        return matches;
    }

    static boolean exportReady(List<PendingQsoLog> pendingLogs, String sessionId) {
        return pendingForSession(pendingLogs, sessionId).isEmpty();
    }
}
