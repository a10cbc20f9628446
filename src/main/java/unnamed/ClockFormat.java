package unnamed;

/** Times of day as the heard list shows them: UTC, HH:mm:ss. */
public final class ClockFormat {
    public static String formatTime(long epochMillis) {
        return DateFormats.format(DateFormats.colonTimeFormatter, epochMillis);
    }
}
