/*
 * Bundles a row's layout, station snapshot, activity label and priority label, and folds them
 * together with a spot's fields into one binding key string. Any change to the layout, a spot
 * field, the station's fields or either label yields a different key.
 */
package app.belleto.app;

/** Explicit dependencies for presentation-time decode row binding. */
final class DecodeRowContext {
  final String layout;
  final StationViewSnapshot station;
  final String activityState;
  final String priorityState;

  DecodeRowContext(String layout, StationViewSnapshot station, String activityState,
      String priorityState) {
    // Null labels become empty strings, so these parts of the key never read "null".
    this.layout = text(layout);
    this.station = station;
    this.activityState = text(activityState);
    this.priorityState = text(priorityState);
  }

  String bindingKey(DecodedSpot spot) {
    // A null spot still gets a key that depends on the layout, so placeholder bindings differ
    // between layouts.
    if (spot == null) return "missing|" + layout;
    final StringBuilder key = new StringBuilder(256);
    key.append(layout).append('|').append(spot.mode).append('|').append(spot.timestampMillis)
        .append('|').append(spot.snr).append('|').append(spot.timeOffset).append('|')
        .append(spot.audioFrequency).append('|').append(spot.kind).append('|')
        .append(spot.decodeMethod).append('|').append(spot.confidence).append('|')
        .append(spot.locallyTransmitted).append('|').append(spot.callsign).append('|')
        .append(spot.addressedCallsign).append('|').append(spot.message);
    // Without a station snapshot the key has no R: section, so a row that gains station data
    // changes its key.
    if (station != null) {
      key.append("|R:").append(station.lastHeardMillis).append(':').append(station.stateLabel)
          .append(':').append(station.workedToday).append(':').append(station.workedBefore)
          .append(':').append(station.gridSquare).append(':').append(station.pskReporterText)
          .append(':').append(station.pskReporterMillis);
    }
    return key.append('|').append(activityState).append('|').append(priorityState).toString();
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
