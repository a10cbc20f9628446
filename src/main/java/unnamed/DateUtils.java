package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * UTC date and time formats of the log: ADIF's compact date (yyyyMMdd) and time (HHmmss), the
 * ISO forms, and parsing of stored QSO times back to epoch milliseconds.
 */
public final class DateUtils {
    private DateUtils() {
    }

    public static final DateTimeFormatter compactDateFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US).withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter COMPACT_DATE = compactDateFormatter;
    public static final DateTimeFormatter dateFormat = compactDateFormatter;
    public static final DateTimeFormatter timeFormatter =
            DateTimeFormatter.ofPattern("HHmmss", Locale.US).withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter timeFormat = timeFormatter;
    public static final DateTimeFormatter colonTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US).withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter isoFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);

    private static final DateTimeFormatter COMPACT_PARSER = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    private static final DateTimeFormatter TIME_PARSER = DateTimeFormatter.ofPattern("HHmmss", Locale.US);

    /** Formats epoch milliseconds with one of the UTC formatters above. */
    public static String format(DateTimeFormatter formatter, long epochMillis) {
        return formatter.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Epoch milliseconds of a stored QSO time: the ISO instant text when it parses, else the
     * compact date with the six-digit time (midnight when the time is blank), else fallback.
     */
    public static long resolveTimestamp(long fallback, String isoText, String compactDate, String compactTime) {
        if (isoText != null && !isoText.trim().isEmpty()) {
            try {
                return Instant.parse(isoText.trim()).toEpochMilli();
            } catch (DateTimeParseException ignored) {
                // Falls through to the compact fields.
            }
        }
        if (compactDate == null || compactDate.trim().isEmpty()) {
            return fallback;
        }
        try {
            LocalDate date = LocalDate.parse(compactDate.trim(), COMPACT_PARSER);
            String time = compactTime == null ? "" : compactTime.trim();
            LocalTime clock = time.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(time, TIME_PARSER);
            return LocalDateTime.of(date, clock).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    public static long parseUtcMillis(long fallback, String isoText, String compactDate, String compactTime) {
        return resolveTimestamp(fallback, isoText, compactDate, compactTime);
    }
}
