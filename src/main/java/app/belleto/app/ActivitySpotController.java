/*
 * Single front for the spot buffers: POTA and SOTA calls go to one ActivitySpotCatalog, and
 * PSKReporter calls go to a PskReporterSpotStore built with the supplied clock.
 */
package app.belleto.app;

import java.util.List;
import java.util.function.LongSupplier;

/**
 * Orchestrates the rolling buffers for POTA, SOTA, and PSKReporter.
 */
final class ActivitySpotController {
    private final ActivitySpotCatalog activity = new ActivitySpotCatalog();
    private final PskReporterSpotStore psk;

    /**
     * Only the PSKReporter store receives the clock supplier; the activity catalog is given
     * nowMillis on each call instead.
     */
    ActivitySpotController(LongSupplier nowMillis) {
        psk = new PskReporterSpotStore(nowMillis);
    }

    ActivitySpotCatalog activityCatalog() { return activity; }

    boolean setFilter(RadioBand band, DigitalMode mode) {
        return activity.setFilter(band, mode);
    }

    void replacePota(List<PotaSpot> spots) { activity.replacePota(spots); }
    void replaceSota(List<SotaSpot> spots) { activity.replaceSota(spots); }
    List<PotaSpot> currentPota(long nowMillis) { return activity.currentPota(nowMillis); }
    List<SotaSpot> currentSota(long nowMillis) { return activity.currentSota(nowMillis); }

    List<PskReporterSpot> upsertPsk(PskReporterSpot spot, int windowMinutes) {
        return psk.upsert(spot, windowMinutes);
    }

    List<PskReporterSpot> currentPsk(int windowMinutes) {
        return psk.current(windowMinutes);
    }

    /**
     * Pushes the filtered POTA and SOTA spots into the station book, using the same nowMillis for
     * the filtering and for the book update.
     */
    void applyActivitySpots(StationBook stationBook, long nowMillis) {
        stationBook.setActivePotaSpots(currentPota(nowMillis), nowMillis);
        stationBook.setActiveSotaSpots(currentSota(nowMillis), nowMillis);
    }
}
