package unnamed;

import java.util.Locale;

/**
 * One PSK Reporter reception report of our signal: who heard us, from which locator, when (UTC
 * milliseconds) and, when known, at what frequency and SNR. Text fields are trimmed and upper-cased.
 */
public final class PskReport {
    public final String receiverCallsign;
    public final String receiverLocator;
    public final long frequencyHz;
    public final Integer snrDb;
    public final String mode;
    public final long timeMillis;
    /** Frequency, SNR and mode joined with " · "; empty when none is known. */
    public final String detail;

    public PskReport(String receiverCallsign, String receiverLocator, long frequencyHz, Integer snrDb,
            String mode, long timeMillis) {
        this.receiverCallsign = normalize(receiverCallsign);
        this.receiverLocator = normalize(receiverLocator);
        this.frequencyHz = frequencyHz;
        this.snrDb = snrDb;
        this.mode = normalize(mode);
        this.timeMillis = timeMillis;
        StringBuilder text = new StringBuilder();
        if (frequencyHz > 0) {
            // 14074000 Hz gives "14.074 MHz".
            text.append(String.format(Locale.US, "%.3f MHz", frequencyHz / 1_000_000.0d));
        }
        if (snrDb != null) {
            if (text.length() > 0) text.append(" \u00b7 ");
            // The sign is always shown: 5 gives "+5 dB".
            text.append(String.format(Locale.US, "%+d dB", snrDb));
        }
        if (!this.mode.isEmpty()) {
            if (text.length() > 0) text.append(" \u00b7 ");
            text.append(this.mode);
        }
        this.detail = text.toString();
    }

    /** The receiver's locator, or "" when the report carries none. */
    public String locationText() {
        return receiverLocator;
    }

    /** Whole seconds from the report to nowSeconds: 90 gives "90 s"; a future report gives "0 s". */
    public String ageText(long nowSeconds) {
        return Math.max(0L, nowSeconds - timeMillis / 1000L) + " s";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
