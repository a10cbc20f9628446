/*
 * Counts the log entries of one activity kind, limited for POTA to a single UTC day, and derives
 * how many distinct contacts count toward that kind's target. calculate builds an immutable
 * snapshot once; qualified, compactText and detailText only read and format its fields.
 */
package app.belleto.app;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ActivationProgress {
    final ActivityKind kind;
    final String utcDate;
    final int total;
    final int qualifying;
    final int duplicateCount;
    final int target;

    private ActivationProgress(ActivityKind kind, String utcDate, int total,
                               int qualifying, int duplicateCount, int target) {
        this.kind = kind;
        this.utcDate = utcDate;
        this.total = total;
        this.qualifying = qualifying;
        this.duplicateCount = duplicateCount;
        this.target = target;
    }

    static ActivationProgress calculate(ActivityKind kind, List<QsoLogEntry> entries, String utcDate) {
        // A null kind falls back to NORMAL and a null date to the empty string, so POTA entries
        // are then compared against an empty day.
        ActivityKind selected = kind == null ? ActivityKind.NORMAL : kind;
        String day = utcDate == null ? "" : utcDate;
        int total = 0;
        Set<String> unique = new HashSet<>();
        if (entries != null) {
            for (QsoLogEntry entry : entries) {
                if (entry == null || entry.activityKind != selected) continue;
                // Only POTA filters by day; SOTA and NORMAL entries count whatever their date.
                if (selected == ActivityKind.POTA && !day.equals(LogTimestamp.adifDate(entry.qsoStartMillis))) {
                    continue;
                }
                total++;
                // POTA uniqueness uses QsoDupePolicy.potaKey, other kinds the upper-cased
                // callsign; for example W1AW, w1aw and K2X give total 3, qualifying 2 and
                // duplicateCount 1.
                unique.add(selected == ActivityKind.POTA
                        ? QsoDupePolicy.potaKey(entry)
                        : entry.callsign.toUpperCase(Locale.US));
            }
        }
        // A zero target, used for NORMAL, makes qualified false and makes compactText show only
        // the total.
        int target = selected == ActivityKind.POTA ? 10
                : selected == ActivityKind.SOTA ? 4 : 0;
        return new ActivationProgress(
                selected, day, total, unique.size(), Math.max(0, total - unique.size()), target);
    }

    boolean qualified() {
        return target > 0 && qualifying >= target;
    }

    String compactText() {
        return target <= 0 ? String.valueOf(total) : qualifying + "/" + target;
    }

    String detailText(long millisUntilUtcRollover) {
        StringBuilder text = new StringBuilder(compactText());
        text.append(kind == ActivityKind.SOTA ? " different stations" : " qualifying today");
        text.append(" · ").append(total).append(" total");
        if (duplicateCount > 0) text.append(" · ").append(duplicateCount).append(" dupes");
        if (kind == ActivityKind.POTA && millisUntilUtcRollover >= 0) {
            // For example, 5,430,000 ms left is 90 whole minutes, shown as "01:30"; a negative
            // value leaves the rollover part out.
            long minutes = Math.max(0L, millisUntilUtcRollover / 60_000L);
            text.append(" · UTC rollover ").append(String.format(Locale.US, "%02d:%02d",
                    minutes / 60L, minutes % 60L));
        }
        if (qualified()) text.append(" · Qualified");
        return text.toString();
    }
}
