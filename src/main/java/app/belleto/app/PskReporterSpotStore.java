/*
 * Keeps recent PSK Reporter spots in memory, replacing duplicates and dropping spots older than a
 * window on every call. Both public methods are synchronized and return a copy, so callers read
 * the list without holding the lock.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

final class PskReporterSpotStore {
  private final ArrayList<PskReporterSpot> spots = new ArrayList<>();
  private final LongSupplier nowMillis;

  PskReporterSpotStore(LongSupplier nowMillis) {
    this.nowMillis = nowMillis;
  }

  /**
   * A matching spot is replaced in place and keeps its position; otherwise the new one is
   * appended. A null spot only prunes.
   */
  synchronized List<PskReporterSpot> upsert(PskReporterSpot spot, int windowMinutes) {
    if (spot != null) {
      boolean replaced = false;
      for (int index = 0; index < spots.size(); index++) {
        if (same(spots.get(index), spot)) {
          spots.set(index, spot);
          replaced = true;
          break;
        }
      }
      if (!replaced) spots.add(spot);
    }
    prune(windowMinutes);
    return new ArrayList<>(spots);
  }

  synchronized List<PskReporterSpot> current(int windowMinutes) {
    prune(windowMinutes);
    return new ArrayList<>(spots);
  }

  private void prune(int windowMinutes) {
    final long now = nowMillis.getAsLong() / 1000L;
    // The window is clamped to 1–60 minutes: at now 10,000 s with 15 minutes, spots that started
    // before 9,100 s are removed.
    final long cutoff = now - Math.max(1, Math.min(60, windowMinutes)) * 60L;
    spots.removeIf(spot -> spot == null || spot.flowStartSeconds < cutoff);
  }

  /**
   * Mode and signal report are left out, so a repeat with a new SNR replaces the old entry.
   */
  private static boolean same(PskReporterSpot left, PskReporterSpot right) {
    return left != null && right != null
        && left.receiverCallsign.equals(right.receiverCallsign)
        && left.receiverLocator.equals(right.receiverLocator)
        && left.senderCallsign.equals(right.senderCallsign)
        && left.frequencyHz == right.frequencyHz
        && left.flowStartSeconds == right.flowStartSeconds;
  }
}
