/*
 * Supplies a debug gateway that seeds test data by adding one hunter transaction, with a normal
 * activity session, to each of the first count stations.
 */
package app.belleto.app;

final class DebugTestFactory {
    private DebugTestFactory() { }

    static DebugTestGateway create() {
        return (stations, count, mode, band, baseTime) -> {
            // A zero or negative count adds nothing.
            int remaining = Math.max(0, count);
            for (StationRecord station : stations.allStationRecords()) {
                if (remaining-- <= 0) break;
                // A station's own mode wins over the requested mode, and a null band gives
                // frequency 0.
                DigitalMode stationMode = station.mode == null ? mode : station.mode;
                long freq = band == null ? 0L : band.defaultFrequency(stationMode);
                station.transactions.add(new StationTransaction(
                        OperatingMode.HUNTER,
                        stationMode,
                        freq,
                        ActivitySession.normal(),
                        baseTime--,
                        null));
            }
        };
    }
}
