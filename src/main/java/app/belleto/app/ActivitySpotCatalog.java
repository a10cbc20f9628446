/*
 * Holds the latest POTA and SOTA spot lists behind one lock and filters them by time, band and
 * mode each time they are read. A replacement clears and refills its list in one locked step, so a
 * reader never sees a half-replaced set.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Source-neutral POTA/SOTA spot buffer. A refresh replaces that source's complete
 * working set, while the shared band and digital-mode filter is evaluated on read.
 */
final class ActivitySpotCatalog {
    private final Object lock = new Object();
    private final ArrayList<PotaSpot> pota = new ArrayList<>();
    private final ArrayList<SotaSpot> sota = new ArrayList<>();
    /**
     * The filter starts as B20 and FT8 until setFilter runs; the fields are volatile so reads
     * outside the lock see the latest value.
     */
    private volatile RadioBand band = RadioBand.B20;
    private volatile DigitalMode mode = DigitalMode.FT8;

    void replacePota(List<PotaSpot> spots) {
        synchronized (lock) {
            pota.clear();
            // A null list leaves that source empty.
            if (spots != null) pota.addAll(spots);
        }
    }

    void replaceSota(List<SotaSpot> spots) {
        synchronized (lock) {
            sota.clear();
            if (spots != null) sota.addAll(spots);
        }
    }

    boolean setFilter(RadioBand newBand, DigitalMode newMode) {
        // A null band or mode is ignored and reports no change; otherwise the method returns true
        // only when either value differs from the current one.
        if (newBand == null || newMode == null) return false;
        boolean changed = band != newBand || mode != newMode;
        band = newBand;
        mode = newMode;
        return changed;
    }

    RadioBand band() { return band; }
    DigitalMode mode() { return mode; }

    List<PotaSpot> currentPota(long nowMillis) {
        // Builds a new list under the lock, so callers may keep or change it without touching the
        // buffer. Null entries, spots not active at nowMillis and spots outside the filter are
        // dropped.
        ArrayList<PotaSpot> current = new ArrayList<>();
        synchronized (lock) {
            for (PotaSpot spot : pota) {
                if (spot != null && spot.activeAt(nowMillis) && spot.matches(band, mode)) {
                    current.add(spot);
                }
            }
        }
        return current;
    }

    List<SotaSpot> currentSota(long nowMillis) {
        ArrayList<SotaSpot> current = new ArrayList<>();
        synchronized (lock) {
            for (SotaSpot spot : sota) {
                if (spot != null && spot.activeAt(nowMillis) && spot.matches(band, mode)) {
                    current.add(spot);
                }
            }
        }
        return current;
    }
}
