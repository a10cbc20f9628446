/*
 * Carries one clock-correction measurement with its sample counts and spread. save writes it to
 * SharedPreferences only when every value lies inside fixed plausibility bounds.
 */
package unnamed;

import android.content.SharedPreferences;

public final class DecodeClockObservation {
    public final long unixMillis;
    public final long elapsedNanos;
    public final int bootCount;
    public final int correctionMillis;
    public final int stationCount;
    public final int windowCount;
    public final int dispersionMillis;

    public DecodeClockObservation(long unixMillis, long elapsedNanos, int bootCount,
                                  int correctionMillis, int stationCount, int windowCount,
                                  int dispersionMillis) {
        this.unixMillis = unixMillis;
        this.elapsedNanos = elapsedNanos;
        this.bootCount = bootCount;
        this.correctionMillis = correctionMillis;
        this.stationCount = stationCount;
        this.windowCount = windowCount;
        this.dispersionMillis = dispersionMillis;
    }

    public final void save(SettingsStore settings) {
        // A sample out of bounds is dropped without notice and the stored values are left as they
        // were. A sample needs at least 5 stations and 3 windows, a correction within ±6500 ms and
        // a dispersion of 0–250 ms. The long cast keeps Math.abs(Integer.MIN_VALUE) from staying
        // negative and passing the bound.
        if (unixMillis <= 0 || elapsedNanos <= 0 || bootCount < 0
                || stationCount < 5
                || windowCount < 3
                || Math.abs((long) correctionMillis) > 6_500
                || dispersionMillis < 0 || dispersionMillis > 250) {
            return;
        }
        SharedPreferences.Editor editor = settings.preferences.edit()
                .putLong("decode_time_unix_ms", unixMillis)
                .putLong("decode_time_elapsed_nanos", elapsedNanos)
                .putInt("decode_time_boot_count", bootCount)
                .putInt("decode_correction_millis", correctionMillis)
                .putInt("decode_stations", stationCount)
                .putInt("decode_windows", windowCount)
                .putInt("decode_dispersion_millis", dispersionMillis);
        // commit writes synchronously and reports failure, so a lost write is raised instead of
        // passing unnoticed.
        if (!editor.commit()) {
            SpotClient.raiseStateMessage("Decode clock observation could not be saved durably.");
        }
    }
}
