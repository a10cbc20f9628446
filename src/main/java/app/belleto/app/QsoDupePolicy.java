/*
 * Decides whether a POTA or SOTA log entry duplicates an earlier one by comparing string keys
 * built from its fields; NORMAL entries are never duplicates. POTA keys combine the station
 * callsign, the worked callsign, mode, ADIF date, band and normalized references. SOTA keys
 * combine the session id and the callsign.
 */
package app.belleto.app;

import java.util.List;

final class QsoDupePolicy {
    private QsoDupePolicy() { }

    static boolean isDuplicate(QsoLogEntry candidate, List<QsoLogEntry> existingEntries) {
        if (candidate == null || candidate.activityKind == ActivityKind.NORMAL
                || existingEntries == null) {
            return false;
        }
        // Any kind other than NORMAL and POTA uses the session-plus-callsign key.
        String candidateKey = candidate.activityKind == ActivityKind.POTA
                ? potaKey(candidate) : sotaQualificationKey(candidate);
        for (QsoLogEntry existing : existingEntries) {
            // Only entries of the same activity kind are compared, so a POTA entry never matches a
            // SOTA one.
            if (existing == null || existing.activityKind != candidate.activityKind) continue;
            String existingKey = existing.activityKind == ActivityKind.POTA
                    ? potaKey(existing) : sotaQualificationKey(existing);
            if (candidateKey.equals(existingKey)) return true;
        }
        return false;
    }

    static String potaKey(QsoLogEntry entry) {
        return entry.stationCallsign + "|"
                + entry.callsign + "|"
                + entry.mode.name() + "|"
                + LogTimestamp.adifDate(entry.qsoStartMillis) + "|"
                + entry.bandText() + "|"
                + ActivityReferences.normalize(entry.myActivityReference) + "|"
                + ActivityReferences.normalize(entry.theirPotaPark) + "|"
                + PotaLocation.normalize(entry.theirPotaLocation);
    }

    static String sotaQualificationKey(QsoLogEntry entry) {
        return entry.activitySessionId + "|" + entry.callsign;
    }
}
