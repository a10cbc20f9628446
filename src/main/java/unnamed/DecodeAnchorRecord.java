package unnamed;

import android.content.SharedPreferences;

/**
 * A clock anchor taken from decoded signals: the corrected UTC and the elapsed-realtime and boot
 * count it was taken at, with the correction applied and the evidence behind it (stations,
 * receive periods and the spread of their time offsets).
 */
public final class DecodeAnchorRecord {
    public final long utcMillis;
    public final long elapsedNanos;
    public final int bootCount;
    public final int correctionMillis;
    public final int stations;
    public final int windows;
    public final int dispersionMillis;

    public DecodeAnchorRecord(long utcMillis, long elapsedNanos, int bootCount, int correctionMillis, int stations,
                              int windows, int dispersionMillis) {
        this.utcMillis = utcMillis;
        this.elapsedNanos = elapsedNanos;
        this.bootCount = bootCount;
        this.correctionMillis = correctionMillis;
        this.stations = stations;
        this.windows = windows;
        this.dispersionMillis = dispersionMillis;
    }

    /**
     * Writes the anchor under the settings' decode-time keys, which getDecodeTime reads back.
     * commit() is synchronous; a failed write throws so the caller keeps the anchor pending.
     */
    public final void persist(SettingsStore settings) {
        SharedPreferences.Editor editor = settings.preferences.edit()
                .putLong("decode_time_unix_ms", utcMillis)
                .putLong("decode_time_elapsed_nanos", elapsedNanos)
                .putInt("decode_time_boot_count", bootCount)
                .putInt("decode_correction_millis", correctionMillis)
                .putInt("decode_stations", stations)
                .putInt("decode_windows", windows)
                .putInt("decode_dispersion_millis", dispersionMillis);
        if (!editor.commit()) {
            throw new IllegalStateException("Decode clock anchor could not be saved durably.");
        }
    }
}
