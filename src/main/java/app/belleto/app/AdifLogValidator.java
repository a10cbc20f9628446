/*
 * Checks a list of log entries field by field, then checks the generated ADIF text against that
 * list. Problems that block export go into errors, which decide valid(); a repeated identity key
 * only adds a warning. Checking stops early when the list is null or empty.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict local checks for exported logs and the generated ADIF text.
 * Warnings describe likely duplicate QSOs.
 */
final class AdifLogValidator {
    /**
     * summary reports "Ready to export" only when there are neither errors nor warnings.
     */
    static final class Result {
        final ArrayList<String> errors = new ArrayList<>();
        final ArrayList<String> warnings = new ArrayList<>();
        boolean valid() { return errors.isEmpty(); }
        String summary() {
            if (errors.isEmpty() && warnings.isEmpty()) return "Ready to export";
            return errors.size() + " errors · " + warnings.size() + " warnings";
        }
    }

    /**
     * Captures the tag name, the declared length and the value up to the next tag; the lookahead
     * needs a following '<', so the text after the final tag is never matched, and a value cannot
     * contain '<'.
     */
    private static final Pattern FIELD = Pattern.compile(
            "<([A-Z0-9_]+):(\\d+)>\\s*([^<]*?)(?=\\s*<)");

    private AdifLogValidator() {
    }

    static Result validate(List<QsoLogEntry> entries, String adif, long nowMillis) {
        Result result = new Result();
        // With nothing selected, the structural check of the text is skipped as well.
        if (entries == null || entries.isEmpty()) {
            result.errors.add("No completed QSOs are selected.");
            return result;
        }
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < entries.size(); index++) {
            QsoLogEntry entry = entries.get(index);
            String label = "QSO " + (index + 1) + ": ";
            if (entry == null) {
                result.errors.add(label + "record is missing");
                continue;
            }
            // Callsigns must be 3 to 16 uppercase letters, digits or slashes, so a lowercase
            // callsign is an error.
            if (!entry.callsign.matches("[A-Z0-9/]{3,16}")) {
                result.errors.add(label + "invalid contacted callsign " + entry.callsign);
            }
            if (!entry.stationCallsign.matches("[A-Z0-9/]{3,16}")) {
                result.errors.add(label + "station callsign is missing or invalid");
            }
            // A start time up to 60 s ahead of nowMillis is still accepted.
            if (entry.qsoStartMillis > nowMillis + 60_000L) result.errors.add(label + "start time is in the future");
            if (entry.qsoEndMillis < entry.qsoStartMillis) result.errors.add(label + "end time precedes start time");
            if (entry.bandText().isEmpty() || entry.frequencyHz <= 0L) {
                result.errors.add(label + "frequency does not map to an amateur band");
            }
            if (entry.activityKind.requiresReference() &&
                    ActivityReferences.list(entry.myActivityReference).isEmpty()) {
                result.errors.add(label + "activation reference is missing");
            }
            // The first entry with a given identity key passes; each later one adds a warning.
            // Null entries are skipped before this point and are never counted.
            if (!identities.add(entry.identityKey())) {
                result.warnings.add(label + "duplicate log identity");
            }
        }
        structuralCheck(adif, entries.size(), result);
        return result;
    }

    /**
     * Counts every "<EOR>" occurrence; fewer records than QSOs is an error, but extra records are
     * not. Field lengths are then compared with trimmed values, and only the first mismatch is
     * reported, for example "<CALL:6>K1ABC" declares 6 but holds 5. Tags without a colon, such as
     * <EOH>, do not match.
     */
    private static void structuralCheck(String adif, int expectedRecords, Result result) {
        String document = adif == null ? "" : adif;
        int records = 0;
        for (int position = 0; (position = document.indexOf("<EOR>", position)) >= 0; position += 5) {
            records++;
        }
        if (records < expectedRecords) {
            result.errors.add("Generated ADIF contains " + records + " records for " + expectedRecords + " QSOs.");
        }
        Matcher matcher = FIELD.matcher(document);
        while (matcher.find()) {
            int declared = Integer.parseInt(matcher.group(2));
            String value = matcher.group(3).trim();
            if (declared != value.length()) {
                result.errors.add("Generated ADIF field " + matcher.group(1) +
                        " declares " + declared + " characters but contains " + value.length() + ".");
                return;
            }
        }
    }
}
