/*
 * Resolves the callsign the QSO workflow is currently targeting into station-book views:
 * currentView returns that station's snapshot for the given mode and band, or null when no target
 * is set, and stateText hands the raw target call to the book's queue-state text.
 */
package app.belleto.app;

import java.util.Locale;

final class ActivatorQueueModel {
    private final StationBook stationBook;
    private final QsoWorkflowCoordinator qso;

    ActivatorQueueModel(StationBook stationBook, QsoWorkflowCoordinator qso) {
        this.stationBook = stationBook;
        this.qso = qso;
    }

    StationViewSnapshot currentView(DigitalMode mode, RadioBand band) {
        String active = normalize(qso.targetCallsign());
        // The call is trimmed and upper-cased first so a blank target counts as none.
        return active.isEmpty() ? null : stationBook.stationView(active, mode, band);
    }

    String stateText(QsoTarget target) {
        return stationBook.activatorQueueState(target, qso.targetCallsign());
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
