/*
 * Holds the frequency window and DT window used to match decodes to one target station. select
 * takes these from the station's learned signal track only once the track reports itself
 * established. Otherwise it uses the given fallback frequency with a 75 Hz tolerance and the
 * global DT settings.
 */
package app.belleto.app;

import java.util.Locale;

/** Immutable frequency and DT constraints for one decode target station. */
final class DecodeTargetProfile {
  static final int DEFAULT_FREQUENCY_TOLERANCE_HZ = 75;

  final String callsign;
  final int frequencyCenterHz;
  final int frequencyToleranceHz;
  final int dtCenterMillis;
  final int dtToleranceMillis;
  final boolean stationTrackEstablished;
  final String diagnosticSummary;

  private DecodeTargetProfile(String callsign, int frequencyCenterHz, int frequencyToleranceHz,
      int dtCenterMillis, int dtToleranceMillis, boolean stationTrackEstablished,
      String diagnosticSummary) {
    // The callsign is stored trimmed and upper-cased; null becomes empty.
    this.callsign = normalize(callsign);
    this.frequencyCenterHz = frequencyCenterHz;
    this.frequencyToleranceHz = frequencyToleranceHz;
    this.dtCenterMillis = dtCenterMillis;
    this.dtToleranceMillis = dtToleranceMillis;
    this.stationTrackEstablished = stationTrackEstablished;
    this.diagnosticSummary = diagnosticSummary == null ? "" : diagnosticSummary;
  }

  static DecodeTargetProfile select(String callsign, int fallbackFrequencyHz,
      int globalDtCenterMillis, int globalDtToleranceMillis, StationRecord target) {
    // A target whose track is not yet established is treated like no target for every bound. It
    // still contributes its track summary to diagnostics.
    final boolean established = target != null && target.signalTrack.established();
    return new DecodeTargetProfile(callsign,
        established ? target.signalTrack.frequencyCenterHz(fallbackFrequencyHz) : fallbackFrequencyHz,
        established ? target.signalTrack.frequencyToleranceHz() : DEFAULT_FREQUENCY_TOLERANCE_HZ,
        established ? target.signalTrack.dtCenterMillis(globalDtCenterMillis) : globalDtCenterMillis,
        established ? target.signalTrack.dtToleranceMillis(globalDtToleranceMillis)
            : globalDtToleranceMillis,
        established,
        target == null ? "" : target.signalTrack.summary(fallbackFrequencyHz,
            globalDtCenterMillis, globalDtToleranceMillis));
  }

  private static String normalize(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.US);
  }
}
