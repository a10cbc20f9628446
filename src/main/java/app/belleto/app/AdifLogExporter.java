/*
 * Splits log entries into export groups and renders a list of entries as ADIF text. groups expands
 * each entry into one copy per pair of own and contacted references and buckets the copies by
 * activation, keeping the order in which buckets first appear. activityReference and
 * earliestQsoMillis derive a group's shared reference and first QSO time. text writes a header and
 * then one record per entry, and field leaves out blank values.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Groups local log entries by activation and writes them as ADIF text. */
final class AdifLogExporter {
    private AdifLogExporter() {
    }

    /**
     * Every NORMAL entry lands in one shared bucket; other entries are keyed by session id, or by
     * kind when the session id is empty, plus one own reference. Only POTA own references are
     * split into a list; other kinds keep the raw value. An empty list falls back to the raw
     * value, so each entry yields at least one copy. A POTA entry whose own value lists two parks
     * and whose contacted park is blank yields two copies in two buckets.
     */
    static ArrayList<ArrayList<QsoLogEntry>> groups(List<QsoLogEntry> entries, String scopeLabel) {
        ArrayList<ArrayList<QsoLogEntry>> result = new ArrayList<>();
        LinkedHashMap<String, ArrayList<QsoLogEntry>> buckets = new LinkedHashMap<>();
        for (QsoLogEntry entry : entries) {
            if (entry == null) continue;
            List<String> ownRefs = entry.activityKind == ActivityKind.POTA
                    ? ActivityReferences.list(entry.myActivityReference) : new ArrayList<>();
            if (ownRefs.isEmpty()) ownRefs.add(entry.myActivityReference);
            List<String> theirRefs = ActivityReferences.list(entry.theirPotaPark);
            if (theirRefs.isEmpty()) theirRefs.add(entry.theirPotaPark);
            for (String own : ownRefs) {
                String key = entry.activityKind == ActivityKind.NORMAL ? "NORMAL" :
                        (entry.activitySessionId.isEmpty()
                                ? "ACTIVITY|" + entry.activityKind.name() + "|" + own
                                : "ACTIVITY|" + entry.activitySessionId + "|" + own);
                for (String theirs : theirRefs) {
                    buckets.computeIfAbsent(key, ignored -> new ArrayList<>())
                            .add(entry.withReferences(own, theirs));
                }
            }
        }
        result.addAll(buckets.values());
        return result;
    }

    /**
     * Returns the one own reference shared by the whole group, or an empty string if any entry is
     * null, is of a kind needing no reference, has a blank reference, or differs from the others;
     * an empty group also gives an empty string.
     */
    static String activityReference(List<QsoLogEntry> group) {
        String reference = "";
        for (QsoLogEntry entry : group) {
            if (entry == null || !entry.activityKind.requiresReference() ||
                    entry.myActivityReference.isEmpty()) return "";
            if (reference.isEmpty()) reference = entry.myActivityReference;
            else if (!reference.equals(entry.myActivityReference)) return "";
        }
        return reference;
    }

    /**
     * Start times of zero or less are ignored; if none remain, the caller's fallback is returned.
     */
    static long earliestQsoMillis(List<QsoLogEntry> group, long fallbackMillis) {
        long earliest = Long.MAX_VALUE;
        for (QsoLogEntry entry : group) {
            if (entry != null && entry.qsoStartMillis > 0L) {
                earliest = Math.min(earliest, entry.qsoStartMillis);
            }
        }
        return earliest == Long.MAX_VALUE ? fallbackMillis : earliest;
    }

    /**
     * Entries must be non-null here, since each is dereferenced directly. Every record is tagged
     * MODE MFSK with the mode label as SUBMODE, and OPERATOR repeats the station callsign.
     */
    static String text(List<QsoLogEntry> entries) {
        StringBuilder export = new StringBuilder();
        export.append("BelleTo ADIF export\n");
        export.append(field("ADIF_VER", "3.1.7"));
        export.append(field("PROGRAMID", "BelleTo"));
        export.append("<EOH>\n");
        for (QsoLogEntry entry : entries) {
            export.append(field("STATION_CALLSIGN", entry.stationCallsign));
            export.append(field("OPERATOR", entry.stationCallsign));
            export.append(field("CALL", entry.callsign));
            export.append(field("QSO_DATE", LogTimestamp.adifDate(entry.qsoStartMillis)));
            export.append(field("TIME_ON", LogTimestamp.adifTime(entry.qsoStartMillis)));
            export.append(field("QSO_DATE_OFF", LogTimestamp.adifDate(entry.qsoEndMillis)));
            export.append(field("TIME_OFF", LogTimestamp.adifTime(entry.qsoEndMillis)));
            export.append(field("BAND", entry.bandText()));
            export.append(field("FREQ", entry.frequencyMhzText()));
            export.append(field("MODE", "MFSK"));
            export.append(field("SUBMODE", entry.mode.label));
            export.append(field("RST_SENT", entry.rstSent));
            export.append(field("RST_RCVD", entry.rstReceived));
            export.append(field("GRIDSQUARE", entry.gridSquare));
            export.append(field("MY_GRIDSQUARE", entry.myGridSquare));
            // The whole own-reference string is written, so an entry that groups has already split
            // carries a single park here.
            if (entry.activityKind == ActivityKind.POTA && !entry.myActivityReference.isEmpty()) {
                export.append(field("MY_SIG", "POTA"));
                export.append(field("MY_SIG_INFO", entry.myActivityReference));
                export.append(field("MY_POTA_REF", entry.myActivityReference));
            }
            if (!entry.theirPotaPark.isEmpty()) {
                export.append(field("SIG", "POTA"));
                export.append(field("SIG_INFO", entry.theirPotaPark));
                export.append(field("POTA_REF", entry.theirPotaPark));
                // The subdivision is taken from the contacted park's location; if it comes out
                // blank, field leaves out the STATE tag.
                export.append(field("STATE", PotaLocation.adifSubdivision(entry.theirPotaLocation)));
            }
            if (entry.activityKind == ActivityKind.SOTA && !entry.myActivityReference.isEmpty()) {
                export.append(field("MY_SOTA_REF", entry.myActivityReference));
            }
            if (!entry.theirSotaSummit.isEmpty()) {
                export.append(field("SOTA_REF", entry.theirSotaSummit));
            }
            export.append("<EOR>\n");
        }
        return export.toString();
    }

    /**
     * The declared length is the character count of the trimmed, uppercased value; "k1abc "
     * becomes "<CALL:5>K1ABC ", with a trailing space separating it from the next field. Null or
     * blank values produce nothing.
     */
    private static String field(String name, String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String cleanValue = value.trim().toUpperCase(Locale.US);
        return "<" + name + ":" + cleanValue.length() + ">" + cleanValue + " ";
    }
}
