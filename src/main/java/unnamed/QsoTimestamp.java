package unnamed;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Holds a UTC timestamp formatter with minute precision.
 */
public abstract class QsoTimestamp {

    /**
     * The zone lets Instant values be formatted directly. Locale.ROOT keeps the output independent
     * of the device locale, and seconds are dropped.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

}
