/*
 * Parses and checks ADIF text exchanged with QRZ. parseAdif turns text into an unmodifiable list
 * of records, each a SettingsMap of upper-cased names to trimmed values, and reports bad input
 * through SpotClient.raiseIo. qsoStartMillis and validateUpload require exactly one record, and
 * matchesQso and matchesStation compare a parsed record with a QsoRecord2. validateUpload checks
 * the upload fields in a fixed order.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class QrzAdifUtil {
    /**
     * Upper limit on the ADIF length in characters, checked before any parsing starts.
     */
    private static final int MAX_ADIF_LENGTH = 262_144;
    /**
     * Bit set indexed by DXCC entity code: validateUpload accepts code n only when bit n is set.
     */
    public static final BigInteger VALID_DXCC_CODES = new BigInteger(
            "7ffffea370d44555574555551515f5700cd6d96080413492492493feffbffffffffffffffffffffffffffffffffeffffffffdffffffef77fdffffffffffffffffff",
            16);

    /**
     * Without metadata, the result is the contact-established time when it is positive, else the
     * session start. With metadata, the result is its single record's start, and a record count
     * other than one, or an unresolvable time, goes to raiseIo.
     */
    public static long qsoStartMillis(QsoRecord2 session, String metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return session.contactEstablishedMillis > 0L ? session.contactEstablishedMillis : session.startMillis;
        }
        List records = parseAdif(metadata);
        if (records.size() != 1) {
            SpotClient.raiseIo("Bound QRZ ADIF is invalid.");
            return 0L;
        }
        SettingsMap qso = (SettingsMap) records.get(0);
        // TIME_ON is padded so that HHMM 1432 resolves as 143200; a negative result from
        // resolveTimestamp marks failure.
        long startedAt = DateUtils.resolveTimestamp(-1L, "", qso.get("QSO_DATE"), padTime(qso.get("TIME_ON")));
        if (startedAt < 0L) {
            SpotClient.raiseIo("Bound QRZ QSO start is invalid.");
            return 0L;
        }
        return startedAt;
    }

    public static boolean matchesQso(SettingsMap candidate, QsoRecord2 expected,
                              long expectedStartedAt) {
        if (candidate == null || expected == null || !matchesStation(candidate, expected)) {
            return false;
        }
        // The date must be exactly eight digits and equal the expected start formatted with
        // compactDateFormatter.
        String date = candidate.get("QSO_DATE").trim();
        String time = candidate.get("TIME_ON").trim();
        String expectedDate = DateUtils.format(DateUtils.compactDateFormatter, expectedStartedAt);
        String expectedTime = DateUtils.format(DateUtils.timeFormatter, expectedStartedAt);
        if (!date.matches("\\d{8}") || !date.equals(expectedDate)) {
            return false;
        }
        // A four-digit TIME_ON is compared with the first four characters of the expected time, so
        // only hour and minute must agree. A six-digit value must match in full, and any other
        // form fails.
        if (time.matches("\\d{4}")) {
            return time.equals(expectedTime.substring(0, 4));
        }
        return time.matches("\\d{6}") && time.equals(expectedTime);
    }

    public static String padTime(String value) {
        // Only a value of exactly four characters gets 00 appended; any other length, empty
        // included, is returned unchanged.
        return value.length() == 4 ? value.concat("00") : value;
    }

    public static List parseAdif(String content) {
        // Null is treated as empty text, which yields an empty list.
        String source = content == null ? "" : content;
        if (source.length() > MAX_ADIF_LENGTH) {
            SpotClient.raiseIo("QRZ ADIF response is too large.");
            return null;
        }
        List records = new ArrayList();
        LinkedHashMap fields = new LinkedHashMap();
        int cursor = 0;
        while (cursor < source.length()) {
            // Free text between tags is skipped by jumping to the next '<'; parsing ends when none
            // remains.
            int tagStart = source.indexOf('<', cursor);
            if (tagStart < 0) {
                break;
            }
            int tagEnd = source.indexOf('>', tagStart + 1);
            if (tagEnd < 0) {
                SpotClient.raiseIo("QRZ ADIF contains an unterminated field.");
                return null;
            }
            String token = source.substring(tagStart + 1, tagEnd).trim();
            // EOH discards the fields seen so far, so header fields never reach a record. EOR
            // closes the current record, and an EOR with no fields before it adds nothing.
            if (token.equalsIgnoreCase("EOH")) {
                fields.clear();
            } else if (token.equalsIgnoreCase("EOR")) {
                if (!fields.isEmpty()) {
                    records.add(new SettingsMap(fields));
                }
                fields = new LinkedHashMap();
            } else {
                // A field tag reads NAME:LENGTH, with an optional type after a second colon. The
                // limit of -1 keeps empty parts, so <CALL:> gives an empty length that parseInt
                // rejects.
                String[] parts = token.split(":", -1);
                if (parts.length < 2) {
                    SpotClient.raiseIo("QRZ ADIF field length is missing.");
                    return null;
                }
                int length;
                try {
                    length = Integer.parseInt(parts[1]);
                } catch (NumberFormatException exception) {
                    SpotClient.raiseIoCause("QRZ ADIF field length is invalid.", exception);
                    return null;
                }
                int valueStart = tagEnd + 1;
                // Comparing against source.length() - length rather than adding the two avoids int
                // overflow, and rejects any value that would run past the end of the text.
                if (length < 0 || valueStart > source.length() - length) {
                    SpotClient.raiseIo("QRZ ADIF field is truncated.");
                    return null;
                }
                String name = parts[0] == null ? "" : parts[0].trim().toUpperCase(Locale.US);
                // Empty names are dropped and a repeated name keeps its first value, but the
                // characters of the value are consumed either way.
                if (!name.isEmpty() && !fields.containsKey(name)) {
                    fields.put(name, source.substring(valueStart, valueStart + length).trim());
                }
                // Skipping exactly length characters means a '<' inside a value is read as data;
                // <CALL:4>K1AB<EOR> yields CALL=K1AB.
                cursor = valueStart + length;
                continue;
            }
            cursor = tagEnd + 1;
        }
        // Fields left over after the last tag mean the final record never got its EOR.
        if (!fields.isEmpty()) {
            SpotClient.raiseIo("QRZ ADIF record is missing EOR.");
            return null;
        }
        return Collections.unmodifiableList(records);
    }

    /**
     * parseAdif's strict parse with each record as CaseInsensitiveFields; malformed or oversized
     * ADIF raises IOException.
     */
    public static List<CaseInsensitiveFields> parseRecords(String adif) throws IOException {
        List parsed = parseAdif(adif);
        List<CaseInsensitiveFields> records = new ArrayList<>(parsed.size());
        for (Object record : parsed) {
            records.add(new CaseInsensitiveFields(new LinkedHashMap(((SettingsMap) record).values)));
        }
        return Collections.unmodifiableList(records);
    }

    /** validateUpload for callers that handle the IOException it raises. */
    public static void validate(String adif) throws IOException {
        validateUpload(adif);
    }

    public static boolean matchesStation(SettingsMap candidate,
                                          QsoRecord2 expected) {
        String stationCallsign = candidate.get("STATION_CALLSIGN");
        if (stationCallsign.isEmpty()) {
            stationCallsign = candidate.get("OPERATOR");
        }
        AdifMode submode;
        // A MODE and SUBMODE pair that AdifMode rejects with IllegalArgumentException counts as no
        // match instead of an error.
        try {
            submode = new AdifMode(1, candidate.get("MODE"),
                    candidate.get("SUBMODE"));
        } catch (IllegalArgumentException exception) {
            return false;
        }
        // CALL and station are compared after normalizeUpper, and BAND is trimmed and compared
        // ignoring case. The mode is compared in its toLogString form.
        return BelletoUtils.normalizeUpper(candidate.get("CALL"))
                .equals(expected.callsign)
                && BelletoUtils.normalizeUpper(stationCallsign)
                .equals(expected.stationCallsign)
                && candidate.get("BAND").trim().equalsIgnoreCase(expected.resolvedBandName())
                && submode.toLogString().equals(expected.adifMode.toLogString());
    }

    public static boolean isDigits(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        int index = 0;
        while (index < value.length()) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
            if (!Character.isDigit(value.charAt(index))) {
                return false;
            }
            ++index;
        }
        return true;
    }

    public static void checkCallsign(String value, String field) {
        // An empty value passes; any other value must satisfy ActivationUtils.isValidGridSquare,
        // and field names it in the message.
        if (!value.isEmpty() && !ActivationUtils.isValidGridSquare(value)) {
            SpotClient.raiseIo("QRZ upload " + field + " is invalid.");
        }
    }

    public static void validateUpload(String adif) {
        // Each failing check calls raiseIo and the method returns right after it, so at most one
        // problem is reported for each call.
        List records = parseAdif(adif);
        if (records.size() != 1) {
            SpotClient.raiseIo("QRZ upload must contain exactly one ADIF record.");
            return;
        }
        SettingsMap qso = (SettingsMap) records.get(0);
        for (Map.Entry field : (Set<Map.Entry>) qso.values.entrySet()) {
            int index = 0;
            while (index < ((String) field.getValue()).length()) {
                char current = ((String) field.getValue()).charAt(index);
                // Every value must be printable ASCII, from space (0x20) to tilde (0x7E), so tabs,
                // line breaks and non-ASCII characters are refused.
                if (current < '\u0020' || current > '\u007e') {
                    SpotClient.raiseIo(
                            "QRZ upload " + (String) field.getKey() + " contains a character unsupported by ADI.");
                    return;
                }
                ++index;
            }
        }
        String callsign = BelletoUtils.normalizeUpper(qso.get("CALL"));
        if (!BelletoUtils.hasCallsignShape(callsign)) {
            SpotClient.raiseIo("QRZ upload CALL is missing or invalid.");
            return;
        }
        String stationCallsign = qso.get("STATION_CALLSIGN");
        if (stationCallsign.isEmpty()) {
            stationCallsign = qso.get("OPERATOR");
        }
        if (!BelletoUtils.hasCallsignShape(BelletoUtils.normalizeUpper(stationCallsign))) {
            SpotClient.raiseIo("QRZ upload STATION_CALLSIGN is missing or invalid.");
            return;
        }
        String qsoDate = qso.get("QSO_DATE");
        String timeOn = qso.get("TIME_ON");
        if (!qsoDate.matches("\\d{8}") || (!timeOn.matches("\\d{4}") && !timeOn.matches("\\d{6}"))
                || DateUtils.resolveTimestamp(-1L, "", qsoDate, padTime(timeOn)) < 0L) {
            SpotClient.raiseIo("QRZ upload QSO_DATE or TIME_ON is invalid.");
            return;
        }
        Band band = Band.fromName(qso.get("BAND"));
        if (band == null) {
            SpotClient.raiseIo("QRZ upload BAND is missing or invalid.");
            return;
        }
        RadioMode resolvedMode = RadioMode.resolve(qso.get("MODE"),
                qso.get("SUBMODE"));
        if (resolvedMode == null) {
            SpotClient.raiseIo("QRZ upload MODE is missing or invalid.");
            return;
        }
        double frequencyMhz;
        String frequency = qso.get("FREQ");
        try {
            frequencyMhz = Double.parseDouble(frequency);
        } catch (NumberFormatException exception) {
            SpotClient.raiseIoCause("QRZ upload FREQ is missing or invalid.", exception);
            return;
        }
        // The upper bound is Long.MAX_VALUE divided by 1,000,000, so the Hz value computed below
        // still fits in a long.
        if (!Double.isFinite(frequencyMhz) || frequencyMhz <= 0.0 || frequencyMhz > 9_223_372_036_854.775) {
            SpotClient.raiseIo("QRZ upload FREQ is missing or invalid.");
            return;
        }
        // FREQ is in MHz and is rounded to Hz for the band lookup; 14.074 becomes 14,074,000 Hz,
        // whose band must be the one BAND names.
        if (Band.fromFrequency(Math.round(frequencyMhz * 1_000_000.0)) != band) {
            SpotClient.raiseIo("QRZ upload FREQ does not match BAND.");
            return;
        }
        checkCallsign(qso.get("GRIDSQUARE"), "GRIDSQUARE");
        checkCallsign(qso.get("MY_GRIDSQUARE"), "MY_GRIDSQUARE");
        RadioMode reportMode = RadioMode.resolve(qso.get("MODE"),
                qso.get("SUBMODE"));
        validateRst(qso.get("RST_SENT"), "RST_SENT", reportMode);
        validateRst(qso.get("RST_RCVD"), "RST_RCVD", reportMode);
        String dxcc = qso.get("DXCC");
        // The pattern allows 0, or one to three digits with no leading zero, so the code is at
        // most 999 and parseInt cannot fail before testBit.
        if (!dxcc.isEmpty() && (!dxcc.matches("0|[1-9][0-9]{0,2}")
                || !VALID_DXCC_CODES.testBit(Integer.parseInt(dxcc)))) {
            SpotClient.raiseIo("QRZ upload DXCC must be a defined ADIF entity code.");
            return;
        }
        String qsoDateOff = qso.get("QSO_DATE_OFF");
        String timeOff = qso.get("TIME_OFF");
        // The end is optional only when both QSO_DATE_OFF and TIME_OFF are empty; if just one is
        // given, the format check below fails.
        if (qsoDateOff.isEmpty() && timeOff.isEmpty()) {
            return;
        }
        if (!qsoDateOff.matches("\\d{8}") || (!timeOff.matches("\\d{4}") && !timeOff.matches("\\d{6}"))) {
            SpotClient.raiseIo("QRZ upload QSO_DATE_OFF or TIME_OFF is invalid.");
            return;
        }
        long startedAt = DateUtils.resolveTimestamp(-1L, "", qsoDate, padTime(timeOn));
        long endedAt = DateUtils.resolveTimestamp(-1L, "", qsoDateOff, padTime(timeOff));
        // An end equal to the start passes; only an earlier end is reported.
        if (endedAt < startedAt) {
            SpotClient.raiseIo("QRZ upload end time precedes its start time.");
        }
    }

    public static void validateRst(String value, String field, RadioMode mode) {
        // A null mode fails without calling isValidReport.
        if (mode == null || !mode.isValidReport(value)) {
            SpotClient.raiseIo("QRZ upload " + field + " is invalid.");
        }
    }
}
