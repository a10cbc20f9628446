package app.belleto.app;

import java.util.Locale;

/**
 * Parses the ASCII-frame observations used by the QMX SWR Tune workflow. The
 * parser intentionally treats missing or non-numeric values as unavailable so
 * meter refresh logic can never classify malformed replies as real RF
 * measurements.
 */
final class QmxSwrTuneState {
    private static final String DOCUMENTED_TUNE_MODE = "8";
    private static final String QMX_CW_COMPATIBILITY_MODE = "3";

    final String mode;
    final Boolean transmitting;
    final Double powerWatts;
    final Double swr;
    final String rawReply;

    private QmxSwrTuneState(String mode, Boolean transmitting, Double powerWatts,
                            Double swr, String rawReply) {
        this.mode = mode;
        this.transmitting = transmitting;
        this.powerWatts = powerWatts;
        this.swr = swr;
        this.rawReply = rawReply == null ? "" : rawReply;
    }

    /**
     * A null reply is treated as empty, so every field comes back unavailable instead of throwing.
     * Each field is parsed on its own, so one bad frame does not hide the others.
     */
    static QmxSwrTuneState parse(String reply) {
        String value = reply == null ? "" : reply;
        return new QmxSwrTuneState(
                frameValue(value, "MD"),
                CatClient.parseTransmitState(value),
                parseScaledInteger(value, "PC", 10.0),
                parseScaledInteger(value, "SW", 100.0),
                value);
    }

    /** True only when transmitting in MD8 or MD3 with both meters confirmed. */
    boolean confirmed() {
        return Boolean.TRUE.equals(transmitting)
                && hasUsableMeters()
                && (DOCUMENTED_TUNE_MODE.equals(mode)
                || QMX_CW_COMPATIBILITY_MODE.equals(mode));
    }

    /** True when the stock QMX transmitted while reporting its normal CW mode. */
    boolean usesCwCompatibilityMode() {
        return confirmed() && QMX_CW_COMPATIBILITY_MODE.equals(mode);
    }

    /** Short operator-facing summary. Raw CAT remains available for diagnosis. */
    String summary() {
        return "MD" + display(mode)
                + ", " + (transmitting == null ? "TQ?" : transmitting ? "TQ1" : "TQ0")
                + ", PC " + format(powerWatts, "W")
                + ", SWR " + format(swr, "");
    }

    /**
     * A real reading needs at least 0.1 W of power and an SWR of at least 1.0, since SWR cannot go
     * below 1:1. A "PC000" reply gives 0.0 W and is rejected here.
     */
    private boolean hasUsableMeters() {
        return powerWatts != null && Double.isFinite(powerWatts) && powerWatts >= 0.1
                && swr != null && Double.isFinite(swr) && swr >= 1.0;
    }

    /**
     * Returns the trimmed value of the first ';'-terminated frame that starts with the prefix.
     * Text after the last ';' is ignored. For example, "MD8;PC050;" with "PC" gives "050".
     */
    private static String frameValue(String reply, String prefix) {
        for (int start = 0; start < reply.length(); ) {
            int end = reply.indexOf(';', start);
            if (end < 0) return "";
            String frame = reply.substring(start, end).trim();
            if (frame.startsWith(prefix)) {
                return frame.substring(prefix.length()).trim();
            }
            start = end + 1;
        }
        return "";
    }

    /**
     * Scales the integer payload, so "PC050" / 10 gives 5.0 W and "SW150" / 100 gives an SWR of
     * 1.50. A missing or non-integer payload gives null.
     */
    private static Double parseScaledInteger(String reply, String prefix, double divisor) {
        String value = frameValue(reply, prefix);
        if (value.isEmpty()) return null;
        try {
            return Integer.parseInt(value) / divisor;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(Double value, String suffix) {
        if (value == null || !Double.isFinite(value)) return "?";
        // Locale.US keeps a '.' decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.2f%s", value, suffix);
    }

    private static String display(String value) {
        return value == null || value.isEmpty() ? "?" : value;
    }
}
