package unnamed;

import java.util.Locale;

/** A directed FT8/FT4 message split into its addressee, sender and report or grid. */
public final class ParsedMessage {
    public final String to;
    public final String from;
    public final String report;

    public ParsedMessage(String to, String from, String report) {
        this.to = to == null ? "" : to.trim().toUpperCase(Locale.US);
        this.from = from == null ? "" : from.trim().toUpperCase(Locale.US);
        this.report = report == null ? "" : report.trim().toUpperCase(Locale.US);
    }

    /** "TO FROM REPORT" text; fewer than two words gives null. */
    public static ParsedMessage parse(String text) {
        if (text == null) {
            return null;
        }
        String[] words = text.trim().split("\\s+");
        if (words.length < 2) {
            return null;
        }
        return new ParsedMessage(words[0], words[1], words.length > 2 ? words[2] : "");
    }

    /** A call as shown in a message; a call only known by its hash shows as "<...>". */
    public static String display(String call) {
        if (call == null || call.trim().isEmpty()) {
            return "<...>";
        }
        return call.trim().toUpperCase(Locale.US);
    }
}
