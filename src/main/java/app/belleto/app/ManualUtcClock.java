/*
 * Parses and formats manual UTC times in the strict "yyyy-MM-dd HH:mm:ss" form, returning -1 for
 * null or invalid input.
 */
package app.belleto.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses only calendar-valid manual UTC values. */
final class ManualUtcClock {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private ManualUtcClock() {}

    /**
     * The trimmed text must be consumed completely, so trailing characters fail, and strict mode
     * rejects out-of-range fields such as month 13.
     */
    static long parse(String input) {
        if (input == null) return -1L;
        String value = input.trim();
        SimpleDateFormat parser = formatter();
        ParsePosition position = new ParsePosition(0);
        Date parsed = parser.parse(value, position);
        return parsed == null
                || position.getErrorIndex() >= 0
                || position.getIndex() != value.length()
                ? -1L : parsed.getTime();
    }

    static String format(long utcMillis) {
        return formatter().format(new Date(utcMillis));
    }

    /**
     * A fresh formatter per call, so no SimpleDateFormat instance is shared.
     */
    private static SimpleDateFormat formatter() {
        SimpleDateFormat parser = new SimpleDateFormat(PATTERN, Locale.US);
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parser;
    }
}
