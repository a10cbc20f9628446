/*
 * Formats epoch-millisecond timestamps with shared java.time formatters fixed to UTC and the US
 * locale. It also parses text back to epoch milliseconds with strict SimpleDateFormat instances.
 * resolveTimestamp chains those parses: a full ISO string first, then a separate compact date and
 * time pair, and otherwise the caller's fallback, so it always yields a long.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormats {

    public static final TimeZone UTC;

    static {
        UTC = TimeZone.getTimeZone("UTC");
    }

    /**
     * The formatter must carry a zone, as every formatter from createFormatter does, or formatting
     * date fields of a bare Instant fails.
     */
    public static String format(DateTimeFormatter formatter, long ms) {
        return formatter.format(Instant.ofEpochMilli(ms));
    }

    public static final DateTimeFormatter isoFormatter = createFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static final DateTimeFormatter compactDateFormatter = createFormatter("yyyyMMdd");
    public static final DateTimeFormatter timeFormatter = createFormatter("HHmmss");
    public static final DateTimeFormatter colonTimeFormatter = createFormatter("HH:mm:ss");
    public static final DateTimeFormatter dateFormatter = createFormatter("yyyy-MM-dd");

    public static final DateTimeFormatter dashTimeFormatter = createFormatter("HH-mm-ss");
    public static DateTimeFormatter createFormatter(String pattern) {
        return DateTimeFormatter
                .ofPattern(pattern, Locale.US)
                .withZone(ZoneOffset.UTC);
    }

    /**
     * Returns null for null, blank or unparseable text so callers can chain attempts. A new
     * SimpleDateFormat per call keeps that non-thread-safe class unshared, and non-lenient mode
     * rejects a month of 13 instead of rolling it over.
     */
    public static Long parseDate(String pattern, String value) {
        var trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        var df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(UTC);
        df.setLenient(false);
        try {
            return df.parse(trimmed).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public static long resolveTimestamp(
            long fallback,
            String isoParts,
            String dateParts,
            String timeParts) {

        var isoMs = parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", isoParts);
        if (isoMs != null) {
            return isoMs;
        }

        var dateStr = dateParts == null ? "" : dateParts.trim();
        var timeStr = timeParts == null ? "" : timeParts.trim();

        // matches() requires the whole trimmed string to be exactly eight and then six digits, so
        // the fourteen joined digits line up with yyyyMMddHHmmss.
        if (dateStr.matches("\\d{8}") && timeStr.matches("\\d{6}")) {
            var combinedMs = parseDate("yyyyMMddHHmmss", dateStr + timeStr);
            if (combinedMs != null) {
                return combinedMs;
            }
        }

        return fallback;
    }
}
