/*
 * Extracts a UTC timestamp and a backup number from database, JSON and JSONL file names that carry
 * a timestamp suffix. Names that don't fit give a sentinel instead of an exception: Long.MIN_VALUE
 * for the timestamp and 0 for the backup number.
 */
package unnamed;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogFileNames {

    /**
     * Group 1 is the yyyyMMdd-HHmmss stamp, group 2 a -bN backup number and group 3 a bare -N
     * number, with an optional legacy tag before the extension. For example,
     * x-YYYYMMDD-hhmmss-b3.db gives group 2 = "3".
     */
    public static final Pattern FILE_TIMESTAMP_PATTERN = Pattern.compile("-(\\d{8}-\\d{6})(?:-b(\\d+)|-(\\d+))?(?:\\.legacy-\\d+)?\\.(?:db|jsonl|json)$");

    public static final Pattern BACKUP_NUMBER_PATTERN = Pattern.compile("-b(\\d+)\\.(?:db|jsonl|json)$");

    /**
     * STRICT resolution with uuuu rejects impossible values such as month 13, and parseTimestamp
     * then returns Long.MIN_VALUE.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss", Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT);


    public static final EntryComparator SORT_COMPARATOR =
            new EntryComparator(4);

    public static long parseTimestamp(File file) {
        Matcher matcher = FILE_TIMESTAMP_PATTERN.matcher(file.getName());
        if (!matcher.find()) return Long.MIN_VALUE;

        try {
            // The stamp is read as UTC wall time and converted to epoch milliseconds.
            return LocalDateTime.parse(matcher.group(1), TIMESTAMP_FORMAT)
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Tries the -bN form directly before the extension first, then the number after the timestamp
     * in either suffix form. For example, a name ending -7.json gives 7, no suffix gives 0, and a
     * number too large for a long also gives 0.
     */
    public static long parseBackupNumber(File file) {
        Matcher matcher = BACKUP_NUMBER_PATTERN.matcher(file.getName());
        if (matcher.find()) {
            try {
                return Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }

        matcher = FILE_TIMESTAMP_PATTERN.matcher(file.getName());
        if (!matcher.find() || (matcher.group(2) == null && matcher.group(3) == null)) {
            return 0L;
        }
        try {
            return Long.parseLong(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

}
