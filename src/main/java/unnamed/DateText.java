package unnamed;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The ISO calendar date (yyyy-MM-dd, UTC) that the LoTW queries take, and parsing of compact
 * date and time digits back to epoch milliseconds.
 */
public final class DateText {
    private DateText() {
    }

    public static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US).withZone(ZoneOffset.UTC);

    public static String format(DateTimeFormatter formatter, long epochMillis) {
        return formatter.format(Instant.ofEpochMilli(epochMillis));
    }

    /** See DateUtils.resolveTimestamp: ISO text, else compact date and time, else fallback. */
    public static long parseNumber(long fallback, String isoText, String compactDate, String compactTime) {
        return DateUtils.resolveTimestamp(fallback, isoText, compactDate, compactTime);
    }
}
