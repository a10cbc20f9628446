/*
 * Keeps the latest decoded windows up to a fixed capacity. A new window is merged into the last
 * entry when both share mode and capture start, so repeated decode passes over one capture yield a
 * single entry. Each remember call returns the formatted text of the whole history, and the
 * instance methods that touch the list lock on the instance.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

/** Merges consecutive decode attempts for one cycle into a bounded display history. */
final class DecodeHistory {
    private final ArrayList<DecodeWindow> windows = new ArrayList<>();
    private final int capacity;

    DecodeHistory(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException(
                "Decode history capacity must be positive.");
        this.capacity = capacity;
    }

    synchronized String remember(DecodeWindow decoded) {
        // A null window leaves the history untouched and formats an empty list rather than the
        // current entries.
        if (decoded == null) return DecodeWindow.formatHistory(new ArrayList<>());
        if (!windows.isEmpty()) {
            DecodeWindow previous = windows.get(windows.size() - 1);
            // Only the last entry is compared. A window for an older capture that arrives after a
            // newer one is therefore appended as its own entry.
            if (previous.mode == decoded.mode
                    && previous.captureStartMillis == decoded.captureStartMillis) {
                windows.set(windows.size() - 1, merge(previous, decoded));
            } else {
                windows.add(decoded);
            }
        } else {
            windows.add(decoded);
        }
        while (windows.size() > capacity) windows.remove(0);
        return DecodeWindow.formatHistory(new ArrayList<>(windows));
    }

    synchronized List<DecodeWindow> snapshot() {
        return new ArrayList<>(windows);
    }

    synchronized int size() {
        return windows.size();
    }

    synchronized void clear() {
        windows.clear();
    }

    /**
     * Spots from first are folded in before those of second, so on a tie the earlier spot stays.
     * Mode and capture start come from second.
     */
    static DecodeWindow merge(DecodeWindow first, DecodeWindow second) {
        ArrayList<DecodedSpot> spots = new ArrayList<>();
        for (DecodedSpot spot : first.spots) mergeSpot(spots, spot);
        for (DecodedSpot spot : second.spots) mergeSpot(spots, spot);
        return new DecodeWindow(
                second.mode,
                second.captureStartMillis,
                FtxDecodeEngine.mergeNativeOutput(first.rawOutput, second.rawOutput),
                spots);
    }

    private static void mergeSpot(ArrayList<DecodedSpot> spots, DecodedSpot candidate) {
        for (int i = 0; i < spots.size(); i++) {
            DecodedSpot existing = spots.get(i);
            if (!existing.message.equals(candidate.message)) continue;
            // A non-suspect spot replaces a suspect one with the same message. When both are
            // equally suspect, the higher SNR wins: -12 replaces -15, and a tie keeps the existing
            // spot.
            if ((existing.isSuspect() && !candidate.isSuspect())
                    || (existing.isSuspect() == candidate.isSuspect()
                    && candidate.snr > existing.snr)) {
                spots.set(i, candidate);
            }
            // The list holds at most one spot per message text, because the search stops at the
            // first match.
            return;
        }
        spots.add(candidate);
    }
}
