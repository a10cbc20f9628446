package app.belleto.app;

import java.util.Locale;

/** Builds the relative log file path for an activity session. */
final class ActivityLogRouting {
    private ActivityLogRouting() {
    }

    /**
     * NORMAL logs share one file whatever the session id; other kinds get one file per session in
     * a folder named for the kind. For example POTA with id " k-1 23" gives
     * activity-logs/POTA/K-1-23.jsonl, and a blank id gives unknown.jsonl.
     */
    static String relativeLogPath(ActivityKind kind, String activitySessionId) {
        ActivityKind active = kind == null ? ActivityKind.NORMAL : kind;
        String sessionKey = active == ActivityKind.NORMAL
                ? "NORMAL"
                : activitySessionId;
        String safeSession = sessionKey == null || sessionKey.trim().isEmpty()
                ? "unknown"
                : sessionKey.trim().toUpperCase(Locale.US)
                .replaceAll("[^A-Z0-9._-]+", "-");
        if (active == ActivityKind.NORMAL) {
            return "activity-logs/" + safeSession + ".jsonl";
        }
        return "activity-logs/" + active.name() + "/" + safeSession + ".jsonl";
    }
}
