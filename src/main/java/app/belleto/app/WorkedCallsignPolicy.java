/*
 * Splits callsigns from a QSO log into those worked in the current scope and those worked only
 * outside it. An active POTA session's scope requires matching session id, UTC date, mode, band
 * and normalized activity reference. An active SOTA session's scope requires only the session id,
 * and otherwise the scope is the same UTC date. Both lists keep first-seen order without
 * duplicates.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Classifies logged callsigns as worked in the current scope or worked before. */
final class WorkedCallsignPolicy {
    private WorkedCallsignPolicy() {}

    static Result classify(
            List<QsoLogEntry> history,
            ActivitySession activity,
            String utcDate,
            DigitalMode mode,
            RadioBand band) {
        ActivitySession session = activity == null
                ? ActivitySession.normal()
                : activity;
        LinkedHashSet<String> today = new LinkedHashSet<>();
        LinkedHashSet<String> before = new LinkedHashSet<>();
        // A null history yields two empty lists, and entries without a callsign are skipped.
        if (history == null) return new Result(today, before);
        for (QsoLogEntry entry : history) {
            if (entry == null || entry.callsign == null
                    || entry.callsign.isEmpty()) {
                continue;
            }
            boolean workedInCurrentScope;
            if (session.isActive()
                    && session.kind == ActivityKind.POTA) {
                // utcDate is dereferenced in every branch, so it must not be null. A null band
                // means no entry matches the POTA scope.
                workedInCurrentScope = session.id.equals(
                        entry.activitySessionId)
                        && utcDate.equals(
                        LogTimestamp.adifDate(entry.qsoStartMillis))
                        && entry.mode == mode
                        && band != null
                        && band.label.equals(entry.bandText())
                        && ActivityReferences.normalize(
                        session.reference).equals(
                        ActivityReferences.normalize(
                                entry.myActivityReference));
            } else if (session.isActive()
                    && session.kind == ActivityKind.SOTA) {
                workedInCurrentScope = session.id.equals(
                        entry.activitySessionId);
            } else {
                workedInCurrentScope = utcDate.equals(
                        LogTimestamp.adifDate(entry.qsoStartMillis));
            }
            if (workedInCurrentScope) today.add(entry.callsign);
            else before.add(entry.callsign);
        }
        return new Result(today, before);
    }

    static final class Result {
        final List<String> workedToday;
        final List<String> workedBefore;

        Result(
                LinkedHashSet<String> today,
                LinkedHashSet<String> before) {
            // A callsign seen both inside and outside the scope counts only as worked today. For
            // example, K1A logged yesterday and today gives today=[K1A] and before=[].
            before.removeAll(today);
            workedToday = new ArrayList<>(today);
            workedBefore = new ArrayList<>(before);
        }
    }
}
