package unnamed;

import java.util.Locale;

/** Immutable point published by one external spot collector for the selected radio. */
public final class SpotInfo {

  /** Event time reported by the source, never negative. */
  public final long timestampMs;
  public final String callsign;
  public final String spotter;
  public final long frequencyHz;
  public final String mode;
  public final String band;
  public final String comment;
  public final String status;
  public final double latitude;
  public final double longitude;
  /** Reference time checked by {@link #isFresh}; non-positive means no time limit. */
  public final long expiresMs;
  /**
   * The 6-character Maidenhead locator of the spot's position, or "" when the source gave no
   * usable coordinates (NaN or outside the globe).
   */
  public final String locator;

  public SpotInfo(long timestampMs, String callsign, String spotter, long frequencyHz,
          String mode, String band, String comment, String status,
          double latitude, double longitude, long expiresMs) {
    // Negative times and frequencies clamp to 0. Coordinates are stored unchecked.
    this.timestampMs = Math.max(0L, timestampMs);
    // Locale.US keeps upper-casing independent of the device locale, where some letters map
    // differently.
    Locale locale = Locale.US;
    this.callsign = (callsign == null ? "" : callsign.trim()).toUpperCase(locale);
    this.spotter = (spotter == null ? "" : spotter.trim()).toUpperCase(locale);
    this.frequencyHz = Math.max(0L, frequencyHz);
    this.mode = (mode == null ? "" : mode.trim()).toUpperCase(locale);
    this.band = (band == null ? "" : band.trim()).toUpperCase(locale);
    this.comment = comment == null ? "" : comment.trim();
    this.status = status == null ? "" : status.trim();
    this.latitude = latitude;
    this.longitude = longitude;
    this.expiresMs = expiresMs;
    this.locator = Double.isFinite(latitude) && Double.isFinite(longitude)
            && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0
            ? ClockOwnerRef.locator(latitude, longitude, 6) : "";
  }

  /**
   * A spot with a callsign that is not QRT is fresh from one minute before its reference time
   * until thirty minutes after it, or always when no reference time is set.
   */
  public boolean isFresh(long receivedMs) {
    if (callsign.isEmpty() || isQrt()) return false;
    // With expiresMs 1,000,000, a spot is fresh for receivedMs from 940,000 through 2,800,000.
    return expiresMs <= 0L
            || (receivedMs >= expiresMs - 60000L && receivedMs - expiresMs <= 1800000L);
  }

  /** Exact rounded value shown by the row; blank means no usable frequency was supplied. */
  public String frequencyLabel() {
    if (frequencyHz <= 0L) return "";
    // 14,074,000 Hz shows as "14.074 MHz", so the label is rounded to kHz.
    return String.format(Locale.US, "%.3f MHz", frequencyHz / 1_000_000d);
  }

  /** Whole-word {@code QRT}, case-insensitively. */
  public boolean isQrt() {
    String value = this.status;
    String uppercase = value == null ? "" : value.toUpperCase(Locale.US);
    int index = uppercase.indexOf("QRT");
    while (index >= 0) {
      int end = index + "QRT".length();
      // Any neighbour that is not a letter or digit counts as a boundary: "QRT now" and "Q/QRT"
      // match, but "QRTX" does not.
      boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(uppercase.charAt(index - 1));
      boolean rightBoundary = end == uppercase.length()
              || !Character.isLetterOrDigit(uppercase.charAt(end));
      if (leftBoundary && rightBoundary) return true;
      // The search resumes at the next index, so a later whole-word match is still found.
      index = uppercase.indexOf("QRT", index + 1);
    }
    return false;
  }

  public String sourceLabel() {
    String collector = this.spotter;
    String spottedBy;
    if (collector.isEmpty()) spottedBy = "";
    else {
      // A spot counts as self-spotted when the spotter matches the spotted callsign by
      // callsignsMatch.
      boolean selfSpot = !collector.isEmpty() && BelletoUtils.callsignsMatch(this.callsign, collector);
      spottedBy = (selfSpot ? "Self-spotted by " : "Spotted by ") + collector;
    }
    // A spot without a spotter shows only the source.
    if (spottedBy.isEmpty()) return "Source WWFF Spotline";
    return spottedBy + " · Source WWFF Spotline";
  }

}
