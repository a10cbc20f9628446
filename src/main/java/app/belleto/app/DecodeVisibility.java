/*
 * Decides whether a decoded spot is shown in activator or hunter mode. Callsigns are compared
 * after trimming and upper-casing, and an empty callsign never matches.
 */
package app.belleto.app;

import java.util.Locale;
import java.util.Set;

/** Shared visibility rules for decoded spots. */
final class DecodeVisibility {
  private DecodeVisibility() {
  }

  static boolean visibleInActivator(DecodedSpot spot, String myCallsign,
      Set<String> engagedCallsigns) {
    if (spot == null) return false;
    final String mine = normalize(myCallsign);
    // Activator mode shows spots addressed to the operator or sent by an engaged station. The
    // engaged set is checked with the normalized sender, so it must hold normalized callsigns.
    if (!mine.isEmpty() && mine.equals(normalize(spot.addressedCallsign))) return true;
    final String sender = normalize(spot.callsign);
    return !sender.isEmpty() && engagedCallsigns != null && engagedCallsigns.contains(sender);
  }

  static boolean visibleInHunter(DecodedSpot spot, String targetCallsign) {
    // Without the operator's callsign, only CQ calls and the target's own transmissions pass.
    return visibleInHunter(spot, targetCallsign, "");
  }

  static boolean visibleInHunter(DecodedSpot spot, String targetCallsign, String myCallsign) {
    if (spot == null) return false;
    // Hunter mode shows every CQ, whoever sends it.
    if (spot.kind == SpotKind.CQ) return true;
    final String target = normalize(targetCallsign);
    if (!target.isEmpty() && target.equals(normalize(spot.callsign))) return true;
    final String mine = normalize(myCallsign);
    return !mine.isEmpty() && mine.equals(normalize(spot.addressedCallsign));
  }

  static String normalize(String callsign) {
    return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
  }
}
