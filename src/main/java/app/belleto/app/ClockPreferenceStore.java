/*
 * Persists the clock's time anchors and the grid-locator settings in SharedPreferences, and serves
 * them back to SynchronizedClock through the Anchors interface. Each anchor (GPS, manual, NTP) is
 * a pair of keys: UTC milliseconds and an elapsed-realtime reading in nanoseconds taken at the
 * same moment. A missing key reads as -1, so the anchor is reported as invalid. The anchors also
 * affect each other: writing a manual anchor erases the GPS time anchor, and a GPS fix can erase
 * the manual one. All writes go through apply(), so they are asynchronous.
 */
package app.belleto.app;

import android.content.SharedPreferences;

final class ClockPreferenceStore implements SynchronizedClock.Anchors {
  private static final String GPS_TIME_UNIX_MS = "gps_time_unix_ms";
  private static final String GPS_TIME_ELAPSED_NANOS = "gps_time_elapsed_nanos";
  private static final String MANUAL_TIME_UNIX_MS = "manual_time_unix_ms";
  private static final String MANUAL_TIME_ELAPSED_NANOS = "manual_time_elapsed_nanos";
  private static final String NTP_TIME_UNIX_MS = "ntp_time_unix_ms";
  private static final String NTP_TIME_ELAPSED_NANOS = "ntp_time_elapsed_nanos";
  private static final String GRID_LENGTH = "grid_length";
  private static final String GRID = "grid";
  private static final String AUTO_GPS_GRID = "auto_gps_grid";
  /**
   * SharedPreferences has no double type, so coordinates are stored as the raw bits of the double
   * in a long.
   */
  private static final String GPS_LATITUDE_BITS = "gps_latitude_bits";
  private static final String GPS_LONGITUDE_BITS = "gps_longitude_bits";

  private final SharedPreferences preferences;

  ClockPreferenceStore(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  boolean gpsGridDriven() {
    // True only when the auto flag is set and both coordinate keys exist, so a flag left on
    // without a stored fix still yields false.
    return preferences.getBoolean(AUTO_GPS_GRID, false) && coordinates() != null;
  }

  /**
   * Returns null unless both keys are present; a stored latitude without a longitude counts as no
   * coordinates.
   */
  Coordinates coordinates() {
    if (!preferences.contains(GPS_LATITUDE_BITS)
        || !preferences.contains(GPS_LONGITUDE_BITS)) {
      return null;
    }
    return new Coordinates(
        Double.longBitsToDouble(preferences.getLong(GPS_LATITUDE_BITS, 0L)),
        Double.longBitsToDouble(preferences.getLong(GPS_LONGITUDE_BITS, 0L)));
  }

  @Override
  public ClockAnchor gpsClock() {
    // Absent keys give the anchor (-1, -1), which valid() rejects.
    return new ClockAnchor(
        preferences.getLong(GPS_TIME_UNIX_MS, -1L),
        preferences.getLong(GPS_TIME_ELAPSED_NANOS, -1L));
  }

  long gpsFixElapsedNanos() {
    return gpsClock().elapsedNanos;
  }

  @Override
  public ClockAnchor manualClock() {
    return new ClockAnchor(
        preferences.getLong(MANUAL_TIME_UNIX_MS, -1L),
        preferences.getLong(MANUAL_TIME_ELAPSED_NANOS, -1L));
  }

  boolean manualClockActive() {
    return manualClock().valid();
  }

  @Override
  public ClockAnchor ntpClock() {
    return new ClockAnchor(
        preferences.getLong(NTP_TIME_UNIX_MS, -1L),
        preferences.getLong(NTP_TIME_ELAPSED_NANOS, -1L));
  }

  @Override
  public void applyNtpClock(long utcMillis, long elapsedNanos) {
    // Zero or negative inputs are ignored and leave the previous NTP anchor untouched.
    if (utcMillis <= 0L || elapsedNanos <= 0L) {
      return;
    }
    preferences
        .edit()
        .putLong(NTP_TIME_UNIX_MS, utcMillis)
        .putLong(NTP_TIME_ELAPSED_NANOS, elapsedNanos)
        .apply();
  }

  int gridLength() {
    // Any stored value of 6 or more reads as 6; anything else, including an absent key, reads as
    // 4. For example, a stored 5 returns 4.
    return preferences.getInt(GRID_LENGTH, 4) >= 6 ? 6 : 4;
  }

  void applyGpsFix(
      String locator,
      double latitude,
      double longitude,
      long gpsUtcMillis,
      long elapsedNanos,
      boolean applyTime,
      boolean replaceManualClock) {
    // All fields of the fix are staged on one editor so that they are applied together.
    SharedPreferences.Editor editor =
        preferences
            .edit()
            .putBoolean(AUTO_GPS_GRID, true)
            .putString(GRID, locator == null ? "" : locator)
            .putLong(GPS_LATITUDE_BITS, Double.doubleToRawLongBits(latitude))
            .putLong(GPS_LONGITUDE_BITS, Double.doubleToRawLongBits(longitude));
    // The locator and coordinates are always written, but the time pair is written only when both
    // values are positive and applyTime is set.
    if (applyTime && gpsUtcMillis > 0L && elapsedNanos > 0L) {
      editor
          .putLong(GPS_TIME_UNIX_MS, gpsUtcMillis)
          .putLong(GPS_TIME_ELAPSED_NANOS, elapsedNanos);
    }
    // After removal, manualClock() reads (-1, -1), so manualClockActive() becomes false.
    if (replaceManualClock) {
      editor.remove(MANUAL_TIME_UNIX_MS).remove(MANUAL_TIME_ELAPSED_NANOS);
    }
    editor.apply();
  }

  @Override
  public void applyManualClock(long utcMillis, long elapsedNanos) {
    // No range check is made here. The GPS time keys are removed, so gpsClock() turns invalid once
    // a manual time is set.
    preferences
        .edit()
        .putLong(MANUAL_TIME_UNIX_MS, utcMillis)
        .putLong(MANUAL_TIME_ELAPSED_NANOS, elapsedNanos)
        .remove(GPS_TIME_UNIX_MS)
        .remove(GPS_TIME_ELAPSED_NANOS)
        .apply();
  }

  void setGrid(String locator, int length, boolean automatic) {
    preferences
        .edit()
        .putInt(GRID_LENGTH, length < 6 ? 4 : 6)
        .putString(GRID, locator == null ? "" : locator)
        .putBoolean(AUTO_GPS_GRID, automatic)
        .apply();
  }

  void disableGpsGrid() {
    // Only the flag is cleared; the locator and coordinates stay stored.
    preferences.edit().putBoolean(AUTO_GPS_GRID, false).apply();
  }

  static final class Coordinates {
    final double latitude;
    final double longitude;

    Coordinates(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }

  static final class ClockAnchor {
    final long unixMillis;
    final long elapsedNanos;

    ClockAnchor(long unixMillis, long elapsedNanos) {
      this.unixMillis = unixMillis;
      this.elapsedNanos = elapsedNanos;
    }

    boolean valid() {
      // Both parts must be positive, which excludes the -1 defaults and zero.
      return unixMillis > 0L && elapsedNanos > 0L;
    }
  }
}
