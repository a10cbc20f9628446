/*
 * Summarises how far decoded DT offsets sit from zero: the median signed offset, the 90th
 * percentile of absolute offsets, and how many offsets reach a warning threshold. analyzeWindows
 * gathers offsets from receive windows and hands them to analyze, which sorts copies and builds an
 * immutable Snapshot. The Snapshot renders either a short status line or a detailed key=value
 * line. Nothing here changes any clock.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Pure, deterministic DT diagnostics. It never adjusts the operator's system clock. */
final class DecodeTimingHealth {
  private DecodeTimingHealth() {
  }

  static Snapshot analyzeWindows(List<DecodeWindow> windows, double warningThresholdSeconds) {
    final ArrayList<Double> offsets = new ArrayList<Double>();
    if (windows != null) {
      for (DecodeWindow window : windows) {
        if (window == null || window.spots == null) continue;
        for (DecodedSpot spot : window.spots) {
          // Suspect spots and non-finite offsets are left out, so they do not enter the
          // statistics.
          if (spot == null || spot.isSuspect()) continue;
          final double dt = spot.timeOffset;
          if (Double.isFinite(dt)) offsets.add(Double.valueOf(dt));
        }
      }
    }
    return analyze(offsets, warningThresholdSeconds);
  }

  static Snapshot analyze(List<Double> offsets, double warningThresholdSeconds) {
    // The threshold uses the magnitude and never drops below 0.05 s: -0.02 becomes 0.05, and -1.0
    // becomes 1.0.
    final double threshold = Math.max(0.05, Math.abs(warningThresholdSeconds));
    final ArrayList<Double> signed = new ArrayList<Double>();
    final ArrayList<Double> absolute = new ArrayList<Double>();
    int warningCount = 0;
    if (offsets != null) {
      for (Double dt : offsets) {
        if (dt == null || !Double.isFinite(dt.doubleValue())) continue;
        signed.add(dt);
        absolute.add(Double.valueOf(Math.abs(dt.doubleValue())));
        // A warning is counted for any offset at or beyond the threshold, in either direction.
        if (Math.abs(dt.doubleValue()) >= threshold) warningCount++;
      }
    }
    Collections.sort(signed);
    Collections.sort(absolute);
    // With no usable offsets the statistics are zero, but the effective threshold is still
    // reported.
    if (signed.isEmpty()) return new Snapshot(0, 0.0, 0.0, 0, threshold);
    return new Snapshot(signed.size(), median(signed), percentile90(absolute), warningCount, threshold);
  }

  private static double median(List<Double> sorted) {
    // Even-sized lists average the two middle values: for -0.2, 0.1, 0.3, 0.5 the median is 0.2.
    final int middle = sorted.size() / 2;
    if ((sorted.size() & 1) == 1) return sorted.get(middle).doubleValue();
    return (sorted.get(middle - 1).doubleValue() + sorted.get(middle).doubleValue()) / 2.0;
  }

  private static double percentile90(List<Double> sorted) {
    // Nearest-rank index: ten values give index 8, the ninth smallest, and one value gives index
    // 0. The clamp keeps the index in range.
    final int index = (int) Math.ceil(sorted.size() * 0.9) - 1;
    return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index))).doubleValue();
  }

  static final class Snapshot {
    final int count;
    final double medianSeconds;
    final double p90AbsoluteSeconds;
    final int warningCount;
    final double warningThresholdSeconds;

    Snapshot(int count, double medianSeconds, double p90AbsoluteSeconds, int warningCount,
        double warningThresholdSeconds) {
      this.count = count;
      this.medianSeconds = medianSeconds;
      this.p90AbsoluteSeconds = p90AbsoluteSeconds;
      this.warningCount = warningCount;
      this.warningThresholdSeconds = warningThresholdSeconds;
    }

    boolean hasData() {
      return count > 0;
    }

    String compactSummary() {
      // The median is printed with a sign, so a positive offset shows as, for example, +0.15s.
      if (!hasData()) return "Decode timing: no DT samples; clock unchanged";
      return String.format(Locale.US,
          "Decode timing: median %+.2fs · p90 |DT| %.2fs · %d/%d warnings · clock unchanged",
          Double.valueOf(medianSeconds), Double.valueOf(p90AbsoluteSeconds),
          Integer.valueOf(warningCount), Integer.valueOf(count));
    }

    String diagnosticSummary() {
      return String.format(Locale.US,
          "count=%d median=%+.3fs p90Abs=%.3fs warnings=%d threshold=%.3fs clockAction=none",
          Integer.valueOf(count), Double.valueOf(medianSeconds), Double.valueOf(p90AbsoluteSeconds),
          Integer.valueOf(warningCount), Double.valueOf(warningThresholdSeconds));
    }
  }
}
