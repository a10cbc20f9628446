package unnamed;

import android.content.SharedPreferences;

/**
 * The operating preferences the decode rows read while they draw: the AP decode mode and the
 * DT warning threshold. Values are read from the preferences on each call, so a change in the
 * settings shows on the next draw.
 */
public final class OperatingSettings {
    public final SharedPreferences preferences;

    public OperatingSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** A missing or unknown stored value gives SHOW_ONLY, the recommended mode. */
    public ApDecodeMode getApDecodeMode() {
        String raw = preferences.getString("ap_decode_policy", ApDecodeMode.SHOW_ONLY.name());
        if (raw == null) {
            return ApDecodeMode.SHOW_ONLY;
        }
        try {
            return ApDecodeMode.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            return ApDecodeMode.SHOW_ONLY;
        }
    }

    /**
     * The time offset, in seconds, from which a decode's DT is flagged. The stored milliseconds
     * are kept within 100 to 2500, so 500 gives 0.5 and a stored 3000 gives 2.5.
     */
    public double getDtWarnThreshold() {
        int millis = Math.max(100, Math.min(2500, preferences.getInt("dt_warning_millis", 500)));
        return millis / 1000.0;
    }
}
