/*
 * Carries what a control probe found: status, responsiveness, configuration, session configuration
 * text and discovered bands, all stored as passed without copying.
 */
package app.belleto.app;

import java.util.List;

/** Result of a radio control probe. */
final class RadioProbeResult {
  final RadioStatus status;
  final boolean responsive;
  final boolean configured;
  final String sessionConfig;
  final List<RadioBand> discoveredBands;

  RadioProbeResult(
      RadioStatus status, boolean responsive, boolean configured, String sessionConfig,
      List<RadioBand> discoveredBands) {
    this.status = status;
    this.responsive = responsive;
    this.configured = configured;
    this.sessionConfig = sessionConfig;
    this.discoveredBands = discoveredBands;
  }
}
