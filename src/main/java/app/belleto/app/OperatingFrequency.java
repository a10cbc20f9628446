/*
 * Turns typed frequencies into whole hertz and formats hertz back into MHz text for the editor and
 * the status line. Input with a decimal point is MHz; whole numbers use the size rule in parse,
 * and every result must lie from 100 kHz to 1.3 GHz.
 */
package app.belleto.app;

import java.util.Locale;

final class OperatingFrequency {
    private static final long MIN_HZ = 100_000L;
    private static final long MAX_HZ = 1_300_000_000L;

    private OperatingFrequency() {
    }

    static long parse(String value) {
        // Commas are dropped, so "14,074,000" reads as 14074000 Hz, while "14,074" becomes 14074
        // Hz and fails the range check.
        String text = value == null ? "" : value.trim().replace(",", "");
        if (text.isEmpty()) throw new IllegalArgumentException("Enter a frequency");
        long hz;
        try {
            if (text.indexOf('.') >= 0) {
                // "14.074" becomes 14074000 Hz after rounding.
                hz = Math.round(Double.parseDouble(text) * 1_000_000.0);
            } else {
                long raw = Long.parseLong(text);
                // Small whole numbers are taken as MHz, larger ones as Hz.
                hz = raw < 10_000L ? raw * 1_000_000L : raw;
            }
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Enter MHz, such as 14.074, or frequency in Hz");
        }
        // "5000" is read as 5000 MHz and rejected as too high; "50000" is 50000 Hz and rejected as
        // too low.
        if (hz < MIN_HZ || hz > MAX_HZ) {
            throw new IllegalArgumentException("Frequency must be between 0.1 and 1300 MHz");
        }
        return hz;
    }

    /**
     * Six decimals with Locale.US, so the separator is always a dot; zero or negative gives empty
     * text.
     */
    static String editorText(long frequencyHz) {
        if (frequencyHz <= 0L) return "";
        return String.format(Locale.US, "%.6f", frequencyHz / 1_000_000.0);
    }

    static String statusText(long frequencyHz) {
        if (frequencyHz <= 0L) return "--.---";
        String text = String.format(Locale.US, "%.6f", frequencyHz / 1_000_000.0);
        // Trims trailing zeros but keeps three decimals: 14074000 gives "14.074", 7000000 gives
        // "7.000", 14074500 gives "14.0745".
        while (text.endsWith("0") && text.length() - text.indexOf('.') - 1 > 3) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
