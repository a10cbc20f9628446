package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The operator's overrides of the CQ candidate list: calls forced back into the list, calls
 * snoozed until a time, and activities (POTA parks) hidden until the next UTC day. Callers hold
 * this object's lock while they read or change it. Its rows persist in
 * operator_cq_candidate_overrides as (id, kind, subject, untilMillis).
 */
public final class CqOverrides {
    public static final String KIND_FORCED = "forced";
    public static final String KIND_SNOOZED = "snoozed";
    public static final String KIND_ACTIVITY = "activity";

    /** Calls the operator forced back into the candidates. */
    public final HashSet<String> hiddenCalls = new HashSet<>();
    /** Snoozed calls and the time their snooze ends. */
    public final HashMap<String, Long> snoozeUntil = new HashMap<>();
    /** Activities hidden for the day and the time that ends. */
    public final HashMap<String, Long> hiddenActivities = new HashMap<>();
    /** The call snoozed last, which "restore last" acts on; "" when none. */
    public String lastCall = "";

    /** Calls compare trimmed and upper-cased; null gives "". */
    public static String normalizeKey(String call) {
        return call == null ? "" : call.trim().toUpperCase(Locale.US);
    }

    /** The activity a candidate is heard from: its recent POTA park, or "" when none. */
    public static String activityKey(RadioQso entry, long now) {
        if (entry == null || !entry.isPotaRecent(now)) {
            return "";
        }
        SpotInfo2 pota = entry.primaryWindow;
        return pota == null ? "" : normalizeKey(pota.reference);
    }

    /** A forced call is never suppressed; a snoozed call or a hidden activity is, until its time. */
    public synchronized boolean isSuppressed(RadioQso entry, long now) {
        String key = normalizeKey(entry.callsign);
        if (hiddenCalls.contains(key)) {
            return false;
        }
        Long snoozed = snoozeUntil.get(key);
        if (snoozed != null && snoozed > now) {
            return true;
        }
        String activity = activityKey(entry, now);
        Long hidden = activity.isEmpty() ? null : hiddenActivities.get(activity);
        return hidden != null && hidden > now;
    }

    /** Hides the candidate's activity until the given time; false when it has none. */
    public synchronized boolean suppressForDay(RadioQso entry, long until) {
        String activity = activityKey(entry, Clock.SYSTEM.getAsLong());
        if (activity.isEmpty()) {
            return false;
        }
        hiddenActivities.put(activity, Math.max(0L, until));
        return true;
    }

    /** The overrides still in force at now, as rows; expired snoozes and hidden days are left out. */
    public synchronized List<OperatorCqCandidateOverride> snapshotAt(long now) {
        ArrayList<OperatorCqCandidateOverride> rows = new ArrayList<>();
        for (String call : hiddenCalls) {
            rows.add(row(KIND_FORCED, call, 0L));
        }
        for (Map.Entry<String, Long> snoozed : snoozeUntil.entrySet()) {
            if (snoozed.getValue() > now) {
                rows.add(row(KIND_SNOOZED, snoozed.getKey(), snoozed.getValue()));
            }
        }
        for (Map.Entry<String, Long> hidden : hiddenActivities.entrySet()) {
            if (hidden.getValue() > now) {
                rows.add(row(KIND_ACTIVITY, hidden.getKey(), hidden.getValue()));
            }
        }
        return rows;
    }

    private static OperatorCqCandidateOverride row(String kind, String subject, long until) {
        return new OperatorCqCandidateOverride(kind + ":" + subject, kind, subject, until);
    }

    /** The rows in the order the table gives them back: by kind, then subject. */
    public static ArrayList<OperatorCqCandidateOverride> snapshotList(List<OperatorCqCandidateOverride> rows) {
        ArrayList<OperatorCqCandidateOverride> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            int byKind = String.valueOf(a.sessionId).compareTo(String.valueOf(b.sessionId));
            return byKind != 0 ? byKind : String.valueOf(a.callsign).compareTo(String.valueOf(b.callsign));
        });
        return sorted;
    }

    /** Rows as comparable text lines, sorted, so a written list and its read-back can be compared. */
    public static List<String> normalizeList(List<OperatorCqCandidateOverride> rows) {
        ArrayList<String> lines = new ArrayList<>(rows.size());
        for (OperatorCqCandidateOverride row : rows) {
            lines.add(row.id + "|" + row.sessionId + "|" + row.callsign + "|" + row.untilMillis);
        }
        Collections.sort(lines);
        return lines;
    }
}
