/*
 * Holds one PSK Reporter reception report with its text fields trimmed and uppercased, and a
 * receiver position computed from the locator at construction. The text methods format age,
 * frequency and signal report for display, and mapKey identifies the receiving station.
 */
package app.belleto.app;

import java.util.Locale;

final class PskReporterSpot {
  final String receiverCallsign;
  final String receiverLocator;
  final String senderCallsign;
  final long frequencyHz;
  final long flowStartSeconds;
  final String mode;
  final Integer snrDb;
  final Maidenhead.LatLon receiverLocation;

  PskReporterSpot(String receiverCallsign, String receiverLocator, String senderCallsign,
      long frequencyHz, long flowStartSeconds, String mode) {
    this(receiverCallsign, receiverLocator, senderCallsign, frequencyHz,
        flowStartSeconds, mode, null);
  }

  PskReporterSpot(String receiverCallsign, String receiverLocator, String senderCallsign,
      long frequencyHz, long flowStartSeconds, String mode, Integer snrDb) {
    this.receiverCallsign = normalize(receiverCallsign);
    this.receiverLocator = normalize(receiverLocator);
    this.senderCallsign = normalize(senderCallsign);
    this.frequencyHz = frequencyHz;
    this.flowStartSeconds = flowStartSeconds;
    this.mode = normalize(mode);
    this.snrDb = snrDb;
    // Computed from the normalized locator; hasLocation reports whether it is non-null.
    receiverLocation = Maidenhead.center(this.receiverLocator);
  }

  boolean hasLocation() {
    return receiverLocation != null;
  }

  /**
   * Whole minutes since the flow start, rounded down and never negative: now 1,000 s and start 850
   * s give 150 / 60 = 2, so 2m.
   */
  String ageText(long nowSeconds) {
    final long age = Math.max(0L, (nowSeconds - flowStartSeconds) / 60L);
    return age + "m";
  }

  String frequencyText() {
    if (frequencyHz <= 0) return "";
    // 14,074,000 Hz prints as 14.074 MHz; zero or a negative frequency gives an empty string.
    return String.format(Locale.US, "%.3f MHz", frequencyHz / 1_000_000.0d);
  }

  String snrText() {
    if (snrDb == null) return "";
    // The sign is always shown, so 5 gives +5 dB and -12 gives -12 dB.
    return String.format(Locale.US, "%+d dB", snrDb);
  }

  /**
   * Built from the receiver alone, so reports from one receiver share a key whatever the sender or
   * frequency.
   */
  String mapKey() {
    return receiverCallsign + '|' + receiverLocator;
  }

  private static String normalize(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.US);
  }
}
