package unnamed;

import java.time.format.DateTimeFormatter;

/** When NOAA issued or observed a space-weather value, as the panel's source line shows it. */
public final class SourceDates {
    private static final DateTimeFormatter SHORT_TIME = DateFormats.createFormatter("HH:mm");

    private SourceDates() {
    }

    /** "2024-05-01 13:05Z" for epoch milliseconds; "--" when the time is unknown (0 or less). */
    public static String format(long epochMillis) {
        if (epochMillis <= 0L) {
            return "--";
        }
        return DateFormats.format(DateFormats.dateFormatter, epochMillis) + " "
                + DateFormats.format(SHORT_TIME, epochMillis) + "Z";
    }
}
