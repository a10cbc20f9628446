/*
 * Builds a combined closeout frame that sends RR73 to one station and a report to the next station
 * in a single message. parse takes a received closeout text and the next CQ message. It returns an
 * AppSupport that pairs a new Rr73Message, or null, with a CandidateReason saying why. baseCall
 * strips a slash prefix or suffix, and the validity and same-call checks build on it.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

public final class Rr73Message {
    public final String firstCall;
    public final String secondCall;
    public final String grid;
    public final String report;

    public Rr73Message(final String firstCall, final String secondCall, final String grid, final String report) {
        this.firstCall = firstCall;
        this.secondCall = secondCall;
        this.grid = grid;
        this.report = report;
    }

    /**
     * The frame text: the closeout, then the next station with the bracketed field and its report,
     * as in "K1ABC RR73; W9XYZ <KH1/KH7Z> -08".
     */
    public String message() {
        return firstCall + " RR73; " + secondCall + " <" + grid + "> " + report;
    }

    public static AppSupport parse(final CqMessage message, final String s) {
        // The text must be exactly three space-separated words ending in RR73, such as K1ABC W9XYZ
        // RR73. Anything else gives CLOSEOUT_NOT_RR73.
        final String[] split = ((s == null) ? "" : s).split(" ");
        if (split.length == 3 && split[2].equals("RR73")) {
            if (message != null) {
                final double snr = message.snr;
                final String call = message.call;
                if (isValidCallsign(split[0]) && isValidCallsign(call)) {
                    // If either call in the closeout shares a base call with the next station, the
                    // result is SAME_STATION.
                    if (!baseCall(split[0]).equals(baseCall(call)) && !baseCall(split[1]).equals(baseCall(call))) {
                        if (!split[1].matches("[A-Z0-9/]{3,11}")) {
                            return new AppSupport(null, CandidateReason.UNSUPPORTED_OWN_CALL);
                        }
                        if (!Double.isFinite(snr)) {
                            return new AppSupport(null, CandidateReason.REPORT_UNAVAILABLE);
                        }
                        if (!message.nextType.isDirected()) {
                            return new AppSupport(null, CandidateReason.NEXT_NOT_DIRECTED_GRID);
                        }
                        // Clamp the report to the even steps between -30 and +32.
                        final int max = Math.max(0, Math.min(31, (Integer.parseInt(AdifLotwUtils.formatSignedOffset(snr)) + 30) / 2));
                        // For a parsed report of -7, (-7 + 30) / 2 is 11 by integer division, and
                        // 11 * 2 - 30 gives "-08". A report of +40 clamps to 31 and gives "+32",
                        // and -35 clamps to 0 and gives "-30".
                        return new AppSupport(new Rr73Message(split[0], call, split[1], String.format(Locale.US, "%+03d", max * 2 - 30)), CandidateReason.COMPOUND);
                    }
                    return new AppSupport(null, CandidateReason.SAME_STATION);
                }
            }
            return new AppSupport(null, CandidateReason.UNSUPPORTED_CALLSIGN);
        }
        return new AppSupport(null, CandidateReason.CLOSEOUT_NOT_RR73);
    }

    public static String baseCall(final String s) {
        final String upperCase = s.toUpperCase(Locale.US);
        // 47 is the slash character. The longer side is kept, and a tie keeps the right side, so
        // DL/K1ABC and K1ABC/P both give K1ABC.
        final int index = upperCase.indexOf(47);
        if (index < 0) {
            return upperCase;
        }
        final String substring = upperCase.substring(0, index);
        final String substring2 = upperCase.substring(index + 1);
        if (substring.length() > substring2.length()) {
            return substring;
        }
        return substring2;
    }

    public static boolean isSameCall(final String s, final String s2) {
        final String normalizeUpper = BelletoUtils.normalizeUpper(s);
        final String normalizeUpper2 = BelletoUtils.normalizeUpper(s2);
        // A slashed call matches a bare call by its base, so isSameCall("K1ABC/P", "K1ABC") is
        // true. The reverse order is false, because a second call with a slash must match exactly.
        return normalizeUpper.equals(normalizeUpper2) || (normalizeUpper2.indexOf(47) < 0 && baseCall(normalizeUpper).equals(normalizeUpper2));
    }

    public static boolean isValidCallsign(final String s) {
        final String baseCall = baseCall(s);
        // The base must be one or two characters, then a digit, then one to three letters, at most
        // six characters long, with a letter in one of its first two places and no leading Q.
        // W9XYZ passes, and 9XYZ fails the pattern.
        return Rr73Message.BASE_CALL_PATTERN.matcher(baseCall).matches() && baseCall.length() <= 6 && (Character.isLetter(baseCall.charAt(0)) || Character.isLetter(baseCall.charAt(1))) && !baseCall.startsWith("Q");
    }

    public final String toMessage() {
        return baseCall(this.firstCall) + " RR73; " + baseCall(this.secondCall) + " <" + this.grid + "> " + this.report;
    }

    public static final Pattern RR73_MESSAGE_PATTERN = Pattern.compile("^([A-Z0-9]+) RR73; ([A-Z0-9]+) <([A-Z0-9/]+)> ([+-][0-9]{2})$");
    public static final Pattern BASE_CALL_PATTERN = Pattern.compile("[A-Z0-9]{1,2}[0-9][A-Z]{1,3}");
}
