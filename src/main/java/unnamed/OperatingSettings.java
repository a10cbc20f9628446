package unnamed;

import android.content.SharedPreferences;

/**
 * The operating preferences the decode rows read while they draw: the AP decode mode and the
 * DT warning threshold. Values are read from the preferences on each call, so a change in the
 * settings shows on the next draw.
 */
public final class OperatingSettings {
    public final SharedPreferences preferences;

    /** The settings edits staged since the last flushSettings(); null while none are staged. */
    private SharedPreferences.Editor pending;

    public OperatingSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** The editor settings fields stage their edits in; kept until flushSettings() commits them. */
    public synchronized SharedPreferences.Editor edits() {
        if (pending == null) {
            pending = preferences.edit();
        }
        return pending;
    }

    /**
     * Commits the staged settings edits with apply(): readers of the preferences see them at once,
     * the disk write follows in the background. With nothing staged nothing is written.
     */
    public synchronized void flushSettings() {
        SharedPreferences.Editor staged = pending;
        pending = null;
        if (staged != null) {
            staged.apply();
        }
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
