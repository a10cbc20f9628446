/*
 * Shared formatter for file-name timestamps: pattern yyyyMMdd-HHmmss, US locale, UTC zone.
 */
package unnamed;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class TimestampFormat {
    public static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US).withZone(ZoneOffset.UTC);
}
