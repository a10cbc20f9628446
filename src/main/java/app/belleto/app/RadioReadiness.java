/*
 * Combines four readiness gates, where ready() needs all four, and renders them as "ok" or
 * "missing" text. Example: rx true, tx false, transport true, control false gives "Radio: RX ok TX
 * missing USB ok Control missing".
 */
package app.belleto.app;

final class RadioReadiness {
  final boolean rxAudio;
  final boolean txAudio;
  final boolean controlTransport;
  final boolean controlReady;

  RadioReadiness(boolean rxAudio, boolean txAudio, boolean controlTransport, boolean controlReady) {
    this.rxAudio = rxAudio;
    this.txAudio = txAudio;
    this.controlTransport = controlTransport;
    this.controlReady = controlReady;
  }

  boolean ready() { return rxAudio && txAudio && controlTransport && controlReady; }

  String shortSummary() {
    return "Radio: RX " + gate(rxAudio) + " TX " + gate(txAudio)
        + " USB " + gate(controlTransport) + " Control " + gate(controlReady);
  }

  String detail(
      String rxName, String txName, String usbName, boolean usbPermission, String controlDetail) {
    return "RX audio " + gate(rxAudio) + " " + rxName + "; TX audio " + gate(txAudio) + " " + txName
        + "; control transport " + gate(controlTransport) + " " + usbName
        + "; USB permission " + gate(usbPermission)
        + "; radio control " + gate(controlReady) + "; " + controlDetail;
  }

  private static String gate(boolean ready) { return ready ? "ok" : "missing"; }
}
