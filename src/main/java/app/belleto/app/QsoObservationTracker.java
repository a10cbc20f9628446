/*
 * Filters each decode window down to the spots not seen before for the same capture start and
 * stage, returning a new window that keeps the original mode, start time and raw output. Keys are
 * remembered in insertion order and capped at 500, with the oldest evicted first.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

/** Filters out decoded spots already seen for the same capture and stage, keeping a bounded history. */
final class QsoObservationTracker {
    private static final int MAX_KEYS = 500;

    private final LinkedHashSet<String> observedKeys = new LinkedHashSet<>();

    synchronized DecodeWindow fresh(DecodeWindow window, String stage) {
        if (window == null) {
            return null;
        }
        // A null stage becomes "UNKNOWN"; other stages are trimmed and upper-cased, so " early"
        // and "EARLY" share keys.
        String normalizedStage = stage == null ? "UNKNOWN" : stage.trim().toUpperCase(Locale.US);
        ArrayList<DecodedSpot> fresh = new ArrayList<>();
        for (DecodedSpot spot : window.spots) {
            String key = window.captureStartMillis + "|" + normalizedStage + "|" + spot.message;
            if (observedKeys.add(key)) {
                fresh.add(spot);
            }
        }

        // Eviction runs after the window is processed; LinkedHashSet keeps insertion order, so the
        // first iterator element is the oldest key.
        while (observedKeys.size() > MAX_KEYS) {
            observedKeys.remove(observedKeys.iterator().next());
        }
        return new DecodeWindow(
                window.mode,
                window.captureStartMillis,
                window.rawOutput,
                fresh);
    }
}
