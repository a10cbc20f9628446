/*
 * Builds a snapshot of the operating screen for a mode, digital mode and band from the station
 * book and the QSO workflow. A QSO counts as active when the workflow has a non-empty target
 * callsign, and only then is the current station view filled in. Hunter mode also carries a view
 * of the station book's next CQ target, which activator mode leaves null. A null mode is treated
 * as HUNTER and a null phase as IDLE.
 */
package app.belleto.app;

final class OperatingScreenController {
    private final StationBook stationBook;
    private final QsoWorkflowCoordinator qso;

    OperatingScreenController(StationBook stationBook, QsoWorkflowCoordinator qso) {
        this.stationBook = stationBook;
        this.qso = qso;
    }

    Snapshot snapshot(OperatingMode mode, DigitalMode digitalMode, RadioBand band) {
        OperatingMode safeMode = mode == null ? OperatingMode.HUNTER : mode;
        boolean active = !qso.targetCallsign().isEmpty();
        // In hunter mode the next CQ target view is built even while a QSO is active.
        if (safeMode == OperatingMode.HUNTER) {
            return new Snapshot(safeMode,
                    active ? stationBook.stationView(qso.targetCallsign(), digitalMode, band) : null,
                    stationBook.stationView(stationBook.nextCqQsoTarget(), digitalMode, band),
                    active, qso.phase());
        }
        return new Snapshot(safeMode,
                active ? stationBook.stationView(qso.targetCallsign(), digitalMode, band) : null,
                null, active, qso.phase());
    }

    static final class Snapshot {
        final OperatingMode mode;
        final StationViewSnapshot current;
        final StationViewSnapshot hunterCandidate;
        final boolean qsoActive;
        final QsoPhase phase;

        Snapshot(OperatingMode mode, StationViewSnapshot current, StationViewSnapshot hunterCandidate,
                 boolean qsoActive, QsoPhase phase) {
            this.mode = mode;
            this.current = current;
            this.hunterCandidate = hunterCandidate;
            this.qsoActive = qsoActive;
            this.phase = phase == null ? QsoPhase.IDLE : phase;
        }
    }
}
