/*
 * Turns ASCII CAT reply text into typed values. Most parsers look for a command prefix followed by
 * a value that ends at ';', and return null or "" instead of throwing when the field is absent or
 * non-numeric; parseTxMeters is the exception and throws IOException. parseIf merges the composite
 * IF frame with FA/FB frequency and TQ transmit fields. Null strings in the Status, TxMeters and
 * ParsedIf holders become "", and a null model in Status becomes RadioModel.UNKNOWN.
 */
package app.belleto.app;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatClient {
    /**
     * Boxed fields stay null when the radio did not report that value; only the string fields and
     * model receive defaults.
     */
    static final class Status {
        final String rawReply;
        final Long frequencyHz;
        final RadioModel model;
        final String firmware;
        final Boolean transmitting;
        final Integer ritHz;
        final Boolean ritEnabled;
        final Boolean xitEnabled;
        final Boolean split;
        final String mode;
        final String rxVfo;
        final Integer filterWidthHz;
        final Integer sideband;
        final Boolean voxEnabled;
        final Integer riseThreshold;
        final Integer fallThreshold;
        final Integer txSource;
        final Integer sMeterDb;
        final Integer agcAttenuationDb;
        final Integer rfGainDb;
        final Boolean catTimeoutEnabled;
        final Integer catTimeoutSeconds;
        final String lcdText;
        Status(String rawReply, Long frequencyHz, RadioModel model,
               String firmware, Boolean transmitting,
               Integer ritHz, Boolean ritEnabled, Boolean xitEnabled,
               Boolean split, String mode, String rxVfo,
               Integer filterWidthHz, Integer sideband,
               Boolean voxEnabled, Integer riseThreshold, Integer fallThreshold, Integer txSource,
               Integer sMeterDb, Integer agcAttenuationDb, Integer rfGainDb,
               Boolean catTimeoutEnabled, Integer catTimeoutSeconds, String lcdText) {
            this.rawReply = rawReply == null ? "" : rawReply;
            this.frequencyHz = frequencyHz;
            this.model = model == null ? RadioModel.UNKNOWN : model;
            this.firmware = firmware == null ? "" : firmware;
            this.transmitting = transmitting;
            this.ritHz = ritHz;
            this.ritEnabled = ritEnabled;
            this.xitEnabled = xitEnabled;
            this.split = split;
            this.mode = mode == null ? "" : mode;
            this.rxVfo = rxVfo == null ? "" : rxVfo;
            this.filterWidthHz = filterWidthHz;
            this.sideband = sideband;
            this.voxEnabled = voxEnabled;
            this.riseThreshold = riseThreshold;
            this.fallThreshold = fallThreshold;
            this.txSource = txSource;
            this.sMeterDb = sMeterDb;
            this.agcAttenuationDb = agcAttenuationDb;
            this.rfGainDb = rfGainDb;
            this.catTimeoutEnabled = catTimeoutEnabled;
            this.catTimeoutSeconds = catTimeoutSeconds;
            this.lcdText = lcdText == null ? "" : lcdText;
        }
    }

    static final class TxMeters {
        final Double powerWatts;
        final Double swr;
        final String rawReply;
        TxMeters(Double powerWatts, Double swr, String rawReply) {
            this.powerWatts = powerWatts;
            this.swr = swr;
            this.rawReply = rawReply == null ? "" : rawReply;
        }
    }

    static final class ParsedIf {
        final Long frequencyHz;
        final Boolean transmitting;
        final Integer ritHz;
        final Boolean ritEnabled;
        final Boolean xitEnabled;
        final Boolean split;
        final String mode;
        final String rxVfo;
        ParsedIf(Long frequencyHz, Boolean transmitting, Integer ritHz,
                 Boolean ritEnabled, Boolean xitEnabled, Boolean split,
                 String mode, String rxVfo) {
            this.frequencyHz = frequencyHz;
            this.transmitting = transmitting;
            this.ritHz = ritHz;
            this.ritEnabled = ritEnabled;
            this.xitEnabled = xitEnabled;
            this.split = split;
            this.mode = mode == null ? "" : mode;
            this.rxVfo = rxVfo == null ? "" : rxVfo;
        }
    }

    /**
     * Matches "IF", 11 frequency digits, at least one whitespace character, a signed 4-digit RIT
     * offset, then at least 11 flag digits.
     */
    private static final Pattern IF_PATTERN =
            Pattern.compile("IF(\\d{11})\\s+([+-]\\d{4})(\\d{11,})");

    private CatClient() {
    }

    static ParsedIf parseIf(String reply) {
        String value = reply == null ? "" : reply;
        Matcher matcher = IF_PATTERN.matcher(value);
        // Frequency and TX are seeded from FA/FB and TQ, so they still have values when no IF
        // frame is present.
        Long frequency = parseStatusFrequency(value);
        Integer rit = null;
        Boolean ritEnabled = null;
        Boolean xitEnabled = null;
        Boolean tx = parseBooleanDigit(value, "TQ");
        Boolean split = null;
        String mode = "";
        String rx = "";
        // Example: flags "10000021010" give ritEnabled true, xitEnabled false, tx false (index 5),
        // mode "2", rxVfo "1" and split true (index 9); a frequency group "00014074000" gives
        // 14074000 and "+0010" gives an RIT of 10. Values from a matched frame replace the seeded
        // frequency and TX.
        if (matcher.find()) {
            try {
                frequency = Long.parseLong(matcher.group(1));
                rit = Integer.parseInt(matcher.group(2));
                String flags = matcher.group(3);
                if (flags.length() >= 10) {
                    mode = String.valueOf(flags.charAt(6));
                    rx = String.valueOf(flags.charAt(7));
                    ritEnabled = flags.charAt(0) == '1';
                    xitEnabled = flags.charAt(1) == '1';
                    tx = flags.charAt(5) == '1';
                    split = flags.charAt(9) == '1';
                }
            } catch (NumberFormatException ignored) {
                // TQ can still prove TX even if one IF field is malformed.
            }
        }
        return new ParsedIf(frequency, tx, rit, ritEnabled, xitEnabled, split, mode, rx);
    }

    /**
     * Zero maps to false, any other integer to true, and a missing or non-numeric value to null;
     * "TQ1;" gives true.
     */
    static Boolean parseBooleanDigit(String reply, String command) {
        Integer value = parseIntegerReply(reply, command);
        return value == null ? null : value != 0;
    }

    static Boolean parseTransmitState(String line) {
        return parseBooleanDigit(line == null ? "" : line, "TQ");
    }

    /**
     * Only the first occurrence of command is examined; "MD 2 ;" with "MD" gives "2", and a
     * missing ';' gives "".
     */
    static String parseReplyValue(String line, String command) {
        int command_at = line == null ? -1 : line.indexOf(command);
        if (command_at < 0) return "";
        int value_start = command_at + command.length();
        int semicolon = line.indexOf(';', value_start);
        return semicolon < value_start ? "" : line.substring(value_start, semicolon).trim();
    }

    /**
     * Only the first occurrence is parsed: "FA00014074000;" gives 14074000, while "FA;" hits
     * NumberFormatException on the empty text and gives null.
     */
    static Long parseFrequency(String line, String command) {
        int index = line == null ? -1 : line.indexOf(command);
        if (index < 0 || index + command.length() + 1 > line.length()) return null;
        int start = index + command.length();
        int semicolon = line.indexOf(';', start);
        if (semicolon < 0) return null;
        try {
            return Long.parseLong(line.substring(start, semicolon));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Numeric text is treated as meters, so "20" goes to fromMeters(20); other text goes untrimmed
     * to fromLabel.
     */
    static RadioBand parseBandReply(String value) {
        try {
            return RadioBand.fromMeters(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return RadioBand.fromLabel(value);
        }
    }

    /**
     * At least one of PC and SW must parse; "PC050;SW150;" gives 5.0 W and SWR 1.5, and a reply
     * with only PC leaves swr null.
     */
    static TxMeters parseTxMeters(String reply) throws IOException {
        if (reply == null) throw new IOException("No TX meter reply.");
        Double power = parseTenths(reply, "PC");
        Double swr = parseHundredths(reply, "SW");
        if (power == null && swr == null) {
            throw new IOException("No numeric TX meter values: " + reply);
        }
        return new TxMeters(power, swr, reply);
    }

    /**
     * Tries each occurrence in turn: in "TQx;TQ1;" the first value fails to parse, the search
     * resumes after that prefix, and 1 is returned. Searching stops with null at the first
     * occurrence that has no ';' after it.
     */
    static Integer parseIntegerReply(String line, String command) {
        int index = 0;
        while (line != null) {
            int found = line.indexOf(command, index);
            if (found < 0) return null;
            int value_start = found + command.length();
            int semicolon = line.indexOf(';', value_start);
            if (semicolon < 0) return null;
            try {
                return Integer.parseInt(line.substring(value_start, semicolon));
            } catch (NumberFormatException ignored) {
                // Skip a non-numeric match and search for the next occurrence.
            }
            index = value_start;
        }
        return null;
    }

    // Falls back to FB when no FA frequency is present.
    private static Long parseStatusFrequency(String line) {
        Long active = parseFrequency(line, "FA");
        return active != null ? active : parseFrequency(line, "FB");
    }

    private static Double parseTenths(String line, String command) {
        Integer value = parseIntegerReply(line, command);
        return value == null ? null : value / 10.0;
    }

    private static Double parseHundredths(String line, String command) {
        Integer value = parseIntegerReply(line, command);
        return value == null ? null : value / 100.0;
    }

}
