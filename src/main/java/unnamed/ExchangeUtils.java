package unnamed;

import java.util.Locale;

/**
 * Text helpers of the exchange display: transmit countdowns and messages in the form they are
 * compared and sent in.
 */
public final class ExchangeUtils {
    private ExchangeUtils() {
    }

    /** "TX in 7 s" for a transmit still ahead (whole seconds, rounded up), "TX now" once due. */
    public static String formatTiming(long now, Long scheduledAt) {
        if (scheduledAt == null) {
            return "Waiting for transmit timing";
        }
        long remaining = scheduledAt - now;
        if (remaining <= 0L) {
            return "TX now";
        }
        return "TX in " + ((remaining + 999L) / 1000L) + " s";
    }

    /** Upper case with single spaces and no outer blanks; null gives "". */
    public static String normalize(String message) {
        if (message == null) {
            return "";
        }
        return message.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    }
}
