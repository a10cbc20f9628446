package unnamed;

/**
 * Times in log lines, in the long form of DateFormatters.
 */
public final class DisplayCollator {
    private DisplayCollator() {
    }

    public static String formatLong(long epochMillis) {
        return DateFormatters.formatLong(epochMillis);
    }
}
