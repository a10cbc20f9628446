/*
 * Normalizes callsigns by trimming and upper-casing, null becoming empty, and accepts 3 to 16
 * letters, digits or slashes.
 */
package app.belleto.app;

import java.util.Locale;

final class StationCallsign {
  private StationCallsign() {}

  static String normalize(String callsign) {
    return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
  }

  static boolean isValid(String callsign) {
    return normalize(callsign).matches("[A-Z0-9/]{3,16}");
  }
}
