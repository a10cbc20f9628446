package unnamed;

import java.util.Locale;

/** Signal values as the decode lists show them. */
public final class SignalFormat {
    private SignalFormat() {
    }

    /**
     * A report in whole decibels with its sign, as FT8 reports are written: -12.4 gives "-12",
     * 3.0 gives "+3" and 0 gives "+0". A value that is not a number gives "--".
     */
    public static String formatSnr(double snr) {
        if (Double.isNaN(snr) || Double.isInfinite(snr)) {
            return "--";
        }
        return String.format(Locale.US, "%+d", Math.round(snr));
    }
}
