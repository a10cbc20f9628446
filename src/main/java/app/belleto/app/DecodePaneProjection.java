/*
 * Turns a list of receive windows and locally transmitted spots into the ordered item list for the
 * decode pane, along with a change key and a visible count. project walks every window spot and
 * then every local transmission, keeps those that pass included, tallies kinds and suspects, and
 * sorts the combined list with OperatingDisplayPolicy.compareDecodeOrder. It emits a summary item
 * first, then either one placeholder row or a column header followed by one item per visible spot.
 * Input copies and defaults its arguments on construction, so a projection reads a fixed snapshot.
 * key builds a string from every spot field plus per-station keys.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure, deterministic projection for the decode-result pane. */
final class DecodePaneProjection {
  /**
   * A null input yields the key "empty", no items and a count of zero. An Input with no spots
   * still gets a summary row and a placeholder row.
   */
  Result project(Input input) {
    if (input == null) return new Result("empty", Collections.emptyList(), 0);
    // These counters feed the summary row. cq, directed and other split window spots by kind, and
    // suspect overlaps them. transmitted counts only local transmissions, which add to neither the
    // kind tallies nor the suspect tally.
    int cq = 0, directed = 0, other = 0, suspect = 0, transmitted = 0;
    final ArrayList<DecodedSpot> visible = new ArrayList<DecodedSpot>();
    for (DecodeWindow window : input.windows) {
      if (window == null) continue;
      for (DecodedSpot spot : window.spots) {
        if (!included(input, spot)) continue;
        visible.add(spot);
        if (spot.isSuspect()) suspect++;
        if (spot.kind == SpotKind.CQ) cq++;
        else if (spot.kind == SpotKind.DIRECTED) directed++;
        else other++;
      }
    }
    // Local transmissions pass the same filter and join the same list, so after sorting they
    // interleave with received spots instead of trailing them.
    for (DecodedSpot spot : input.localTransmissions) {
      if (!included(input, spot)) continue;
      visible.add(spot);
      transmitted++;
    }
    visible.sort(OperatingDisplayPolicy::compareDecodeOrder);

    // Any filter other than ALL labels the summary as filtered, even when that filter drops
    // nothing.
    final String scope = input.filter == OperatingDisplayPolicy.DecodeFilter.ALL
        ? "ALL DECODES" : "FILTERED DECODES";
    // The capacity covers the summary, one header or placeholder row, and one item per visible
    // spot.
    final ArrayList<DecodePaneController.Item> items = new ArrayList<DecodePaneController.Item>(
        visible.size() + 2);
    items.add(DecodePaneController.Item.summary(scope, visible.size(), cq, directed, other, suspect,
        transmitted));
    if (visible.isEmpty()) {
      // The placeholder reports the number of windows, not the number of spots dropped. With
      // filter ALL and four windows it reads "No decodes in the last 4 RX windows".
      final String empty =
          input.filter == OperatingDisplayPolicy.DecodeFilter.ALL
              ? "No decodes" : "No decodes match " + input.filter.label;
      // Type 1: placeholder text row.
      items.add(DecodePaneController.Item.text(1,
          empty + " in the last " + input.windows.size() + " RX windows"));
    } else {
      // Type 3: column header row.
      items.add(
          DecodePaneController.Item.text(3, "DECODES"));
      for (DecodedSpot spot : visible) items.add(DecodePaneController.Item.spot(spot));
    }
    // The key is built from the sorted visible list. Reordering or any field change in a displayed
    // spot changes it, but spots that were filtered out do not.
    return new Result(key(input, visible), items, visible.size());
  }

  /**
   * A null spot is dropped here before the policy check runs.
   */
  private static boolean included(Input input, DecodedSpot spot) {
    return spot != null
        && OperatingDisplayPolicy.includesDecode(
            spot, input.filter, input.operatingMode, input.displayTarget, input.myCallsign,
            input.engagedCallsigns);
  }

  /**
   * The capacity estimate is 128 characters of fixed text, about 96 per spot, plus the context
   * string.
   */
  private static String key(Input input, List<DecodedSpot> spots) {
    final StringBuilder key =
        new StringBuilder(128 + spots.size() * 96 + input.presentationContext.length());
    key.append(input.presentationContext).append("|windows:").append(input.windows.size());
    for (DecodedSpot spot : spots) {
      // SNR and DT are appended as their exact bit patterns, so any change, even 0.0 to -0.0,
      // alters the key.
      key.append("|D:").append(spot.mode).append(':').append(spot.timestampMillis).append(':')
          .append(Double.doubleToLongBits(spot.snr)).append(':')
          .append(Double.doubleToLongBits(spot.timeOffset)).append(':')
          .append(spot.audioFrequency).append(':').append(spot.kind).append(':')
          .append(spot.decodeMethod).append(':').append(spot.confidence).append(':')
          .append(spot.locallyTransmitted).append(':').append(spot.callsign).append(':')
          .append(spot.addressedCallsign).append(':').append(spot.message);
      // Station keys are looked up by trimmed, upper-cased callsign, so the map must be keyed in
      // that form. A missing or empty entry adds nothing to the key.
      final String station = input.stationProjectionKeys.get(DecodeVisibility.normalize(spot.callsign));
      if (station != null && !station.isEmpty()) key.append("|R:").append(station);
    }
    return key.toString();
  }

  static final class Input {
    final List<DecodeWindow> windows;
    final List<DecodedSpot> localTransmissions;
    final OperatingDisplayPolicy.DecodeFilter filter;
    final OperatingMode operatingMode;
    final String displayTarget;
    final String myCallsign;
    final Set<String> engagedCallsigns;
    final String presentationContext;
    final Map<String, String> stationProjectionKeys;

    Input(List<DecodeWindow> windows, List<DecodedSpot> localTransmissions,
        OperatingDisplayPolicy.DecodeFilter filter,
        OperatingMode operatingMode, String displayTarget, String myCallsign,
        Set<String> engagedCallsigns, String presentationContext,
        Map<String, String> stationProjectionKeys) {
      // Lists are copied into unmodifiable snapshots, so later changes by the caller do not reach
      // the projection. Null or empty lists become the shared empty list.
      this.windows = immutable(windows);
      this.localTransmissions = immutable(localTransmissions);
      // A missing filter defaults to ALL, a missing mode defaults to HUNTER, and null strings
      // become empty.
      this.filter = filter == null ? OperatingDisplayPolicy.DecodeFilter.ALL : filter;
      this.operatingMode = operatingMode == null ? OperatingMode.HUNTER : operatingMode;
      this.displayTarget = text(displayTarget);
      this.myCallsign = text(myCallsign);
      // The LinkedHashSet copy keeps the caller's iteration order; the map below is copied the
      // same way.
      this.engagedCallsigns = engagedCallsigns == null
          ? Collections.<String>emptySet()
          : Collections.unmodifiableSet(new LinkedHashSet<String>(engagedCallsigns));
      this.presentationContext = text(presentationContext);
      this.stationProjectionKeys = stationProjectionKeys == null
          ? Collections.<String, String>emptyMap()
          : Collections.unmodifiableMap(new LinkedHashMap<String, String>(stationProjectionKeys));
    }
  }

  static final class Result {
    final String key;
    final List<DecodePaneController.Item> items;
    /**
     * Counts window spots and local transmissions that passed the filter, which equals the number
     * of spot items listed.
     */
    final int visibleDecodeCount;

    Result(String key, List<DecodePaneController.Item> items, int visibleDecodeCount) {
      this.key = key;
      // Items are copied, so the caller may reuse its list after construction.
      this.items = Collections.unmodifiableList(new ArrayList<DecodePaneController.Item>(items));
      this.visibleDecodeCount = visibleDecodeCount;
    }
  }

  private static <T> List<T> immutable(List<T> source) {
    return source == null || source.isEmpty()
        ? Collections.<T>emptyList()
        : Collections.unmodifiableList(new ArrayList<T>(source));
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
