/*
 * Formats epoch milliseconds as text with two SimpleDateFormat patterns supplied by
 * ThreadFormatter. ThreadLocal gives each thread its own formatter instances, since
 * SimpleDateFormat keeps mutable state and must not be shared between threads.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DateFormatters {
    public static final ThreadLocal<SimpleDateFormat> shortFormat = ThreadLocal.withInitial(new ThreadFormatter(4));
    public static final ThreadLocal<SimpleDateFormat> longFormat = ThreadLocal.withInitial(new ThreadFormatter(5));

    public static String formatShort(final long epochMillis) {
        return shortFormat.get().format(new Date(epochMillis));
    }

    public static String formatLong(final long epochMillis) {
        return longFormat.get().format(new Date(epochMillis));
    }
}
