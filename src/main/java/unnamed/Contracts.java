package unnamed;

import java.util.Locale;

/** Keys shared by the places that group the same reports. */
public final class Contracts {
    private Contracts() {
    }

    /**
     * One key per receiver: its callsign and locator, trimmed and upper-cased, joined by '|' as
     * the PSK Reporter map keys its receivers. Sender and time are left out.
     */
    public static String receiverKey(SpotMessage spot) {
        return normalize(spot.reporter) + '|' + normalize(spot.grid);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
