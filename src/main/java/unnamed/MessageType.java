/*
 * Sorts a decoded candidate into a kind of exchange step and answers grouping questions about
 * those kinds. classify checks in a fixed order: the CQ kind first, then the label as a signal
 * report, then the last word of the text as a closeout, then word patterns for directed messages.
 * Anything left over is OTHER.
 */
package unnamed;

import java.util.Locale;

public enum MessageType {
    CQ,
    DIRECTED_GRID,
    DIRECTED_CALL,
    R_GRID,
    SIGNAL_REPORT,
    R_SIGNAL_REPORT,
    RRR,
    RR73,
    SEVENTY_THREE,
    OTHER;

    public static MessageType classify(final Candidate candidate) {
        if (candidate == null) {
            return MessageType.OTHER;
        }
        final String note = candidate.note;
        final String target = candidate.target;
        final CallType kind = candidate.kind;
        if (kind == CallType.CQ) {
            return MessageType.CQ;
        }
        // A label of R-05 gives R_SIGNAL_REPORT and a label of -05 gives SIGNAL_REPORT. The label
        // is tested before the text, so a report label wins over a closeout word in the text.
        final String s = (candidate.label == null) ? "" : candidate.label.trim().toUpperCase(Locale.US);
        if (s.matches("R[+-][0-9]{2}")) {
            return MessageType.R_SIGNAL_REPORT;
        }
        if (s.matches("[+-][0-9]{2}")) {
            return MessageType.SIGNAL_REPORT;
        }
        final String[] split = (candidate.text == null) ? new String[0] : candidate.text.trim().toUpperCase(Locale.US).split("\\s+");
        final String s2 = (split.length == 0) ? "" : split[split.length - 1];
        if ("RR73".equals(s2)) {
            return MessageType.RR73;
        }
        if ("RRR".equals(s2)) {
            return MessageType.RRR;
        }
        if ("73".equals(s2)) {
            return MessageType.SEVENTY_THREE;
        }
        // R_GRID needs exactly four words, such as K1ABC W9XYZ R FN42. The first word must match
        // the target, the second must match the note, the third must be R and the fourth must be a
        // grid of two letters A to R and two digits.
        if (kind == CallType.DIRECTED && split.length == 4 && "R".equals(split[2]) && split[3].matches("[A-R]{2}[0-9]{2}") && matchesCall(split[0], target) && matchesCall(split[1], note)) {
            return MessageType.R_GRID;
        }
        // Any other text with R as its third word is OTHER, which keeps it from falling through to
        // the directed checks below.
        if (split.length > 2 && "R".equals(split[2])) {
            return MessageType.OTHER;
        }
        if (kind == CallType.DIRECTED && candidate.reference != null) {
            return MessageType.DIRECTED_GRID;
        }
        if (kind == CallType.DIRECTED && split.length == 2 && matchesCall(split[0], target) && matchesCall(split[1], note)) {
            return MessageType.DIRECTED_CALL;
        }
        return MessageType.OTHER;
    }

    public static boolean matchesCall(final String s, final String s2) {
        // A call also matches in angle brackets, so <W9XYZ> matches W9XYZ. A null second argument
        // never matches.
        return s2 != null && (s.equals(s2) || s.equals("<" + s2 + ">"));
    }

    public final boolean isReport() {
        return this == MessageType.R_SIGNAL_REPORT || this == MessageType.R_GRID;
    }

    public final boolean isDirected() {
        return this == MessageType.DIRECTED_GRID || this == MessageType.DIRECTED_CALL;
    }

    /** RRR, RR73 and 73 close an exchange. */
    public final boolean endsExchange() {
        return this == MessageType.RRR || this == MessageType.RR73 || this == MessageType.SEVENTY_THREE;
    }
}
